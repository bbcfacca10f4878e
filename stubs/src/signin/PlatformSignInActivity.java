package signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the outside sign-in platforms (weibo, tencent, renren, kaixin, qzone), which can't
 * be had here. It accepts the login at once for the platform named by the "platform" extra and
 * answers with that platform's account: "uid", "access_token" and "user_name" extras.
 */
public class PlatformSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String platform = getIntent().getStringExtra("platform");
        Intent data = new Intent();
        data.putExtra("platform", platform);
        data.putExtra("uid", platform + "_10001");
        data.putExtra("access_token", "token_" + platform + "_10001");
        data.putExtra("user_name", platform + " user");
        setResult(RESULT_OK, data);
        finish();
    }
}
