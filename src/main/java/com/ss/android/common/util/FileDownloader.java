/*
 * Downloads a URL over HTTP into a temporary file in store_dir, then copies it to the named file
 * once the whole body has arrived. Up to three attempts share one temp file and one byte counter,
 * so an attempt after a failed read resumes with a Range request. An optional monitor gets
 * progress, and an optional task can cancel between steps. A flag tracks each opened resource so
 * the finally block releases only those, and it always deletes the temp file.
 */
package com.ss.android.common.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FileDownloader {
	static final String TAG = "FileDownloader";
	
	public final static String TMP_PREFIX = "tempdownload";
	public final static String TMP_SUFFIX = ".tmp";
	
	/**
	 * Gets the caller's object back, with the expected size (-1 for chunked bodies) and the bytes
	 * received so far.
	 */
	public interface IDownloadMonitor<T> {
		public void onProgressChange(T object, int total, int current);
	}
		
	/**
	 * Returns true only when the body ended at any announced length, stayed within max_bytes and
	 * was copied to store_dir/filename; any exception gives false.
	 */
	public static <T> boolean downloadFile(Context context,
			int max_bytes, T monitor_obj, String address,
			String store_dir, String filename,
			IDownloadMonitor<T> monitor,
			TaskInfo task_info) {
		HttpParams httpParams = new BasicHttpParams();
		// set timeout
		HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
		HttpConnectionParams.setConnectionTimeout(httpParams, 15 * 1000);
		HttpClientParams.setRedirecting(httpParams, true);
		
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		
		boolean has_input = false, has_output = false, has_temp = false, has_random = false;
		InputStream in = null;
		OutputStream out = null;
		File temp = null;
		RandomAccessFile random = null;
		boolean result = false;

		byte[] buffer = new byte[8 * 1024];

		try {
			int total_bytes = 0;
			
			int size = 0;
			
			File dirFile = new File(store_dir);
			if (!dirFile.exists()) {
				dirFile.mkdirs();			
			}
			
			// mkdirs can fail without throwing, so existence is checked again; the finally block
			// still shuts down the client.
			if (!dirFile.exists()) {
				result = false;
				return result;
			}

			// Labelled so the read loop can restart an attempt with continue retry or end the
			// download with break retry.
			retry:
			for (int ncount = 0; ncount < 3 && (task_info == null || !task_info.isCanceled()); ++ncount) {
				// create request
				HttpGet request = new HttpGet(address);
								
				// Resumes from the saved count, e.g. after 16384 bytes the header is bytes=16384-.
				if (total_bytes > 0) {
					request.addHeader("Range", "bytes=" + total_bytes + "-");
				}
				
				// execute
				HttpResponse response = null;
				
				try {
					response = httpClient.execute(request);
					
				} catch(IOException ioe) {
					// A failed request is retried only while the network is reported available.
					if(NetworkUtils.isNetworkAvailable(context)) {				
						request.abort();
						continue;						
					} else {
						request.abort();
						break;
					}

				} catch (Exception e) {
					request.abort();
					break;
				}

				if (task_info != null && task_info.isCanceled()) {
					break;
				}

				// check http status
				int statusCode = response.getStatusLine().getStatusCode();
				// A fresh attempt needs 200 and a resumed one needs 206, since a plain 200 would
				// resend the body from its start.
				if ((total_bytes == 0 && statusCode != HttpStatus.SC_OK)
						|| (total_bytes > 0 && statusCode != HttpStatus.SC_PARTIAL_CONTENT)) {
					Logger.w(TAG, "download failed with code " + statusCode + " " + total_bytes);
					request.abort();
					break;
				}
				
				// first time to download
				if (total_bytes == 0) {
					// check header to get size
					String transfer_encoding = null;
					String content_length = null;
					
					Header header = null;
					
					header = response.getFirstHeader("Transfer-Encoding");
					if(header != null)
						transfer_encoding = header.getValue();
					
					// Content-Length is read only when no Transfer-Encoding header is present; any
					// transfer encoding makes the size -1.
					if (transfer_encoding == null) {
						header = response.getFirstHeader("Content-Length");
						if (header != null) {
							content_length = header.getValue();
							size = Integer.parseInt(content_length);
						}						
					} else {
						size = -1;
					}				
					// The body must have a Content-Length or chunked encoding. A non-numeric
					// Content-Length throws and ends in the outer catch with false.
					if (content_length == null
							&& (transfer_encoding == null || !transfer_encoding.equalsIgnoreCase("chunked"))) {
						Logger.w(TAG, "can not know content length, give up");
						request.abort();
						break;
					}

					if (monitor != null) {
						monitor.onProgressChange(monitor_obj, size, total_bytes);
					}
				}

				// connect to get data
				if (has_input) {
					try {
						in.close();
					} catch (Exception e) {
					}
					has_input = false;
					in = null;
				}

				try {
					in = response.getEntity().getContent();
					has_input = true;
				} catch (IOException ioe) {
					if (NetworkUtils.isNetworkAvailable(context)) {
						Logger.d(TAG, "IOException when getting enttity for " + address
								+ ": " + ioe);
						request.abort();
						continue;
					} else {
						request.abort();
						break;
					}
				}

				// create temp file if necessary
				if (total_bytes == 0 && temp == null) {
					// Created once, on the first attempt that gets a body; later attempts keep
					// writing at the file pointer.
					temp = File.createTempFile(FileDownloader.TMP_PREFIX, FileDownloader.TMP_SUFFIX, new File(store_dir));
					if (temp != null) {
						has_temp = true;
						random = new RandomAccessFile(temp, "rw");
						has_random = true;
						random.setLength(0);
					} else {
						result = false;
						break;
					}
				}

				while (true) {
					// read data
					int nRead = -1;

					try {
						// On a read error the stream is dropped and the next attempt asks for the
						// rest, but it still uses up one of the three attempts.
						nRead = in.read(buffer);
					} catch (IOException ioe) {
						Logger.d(TAG, "read failed: " + ioe);

						try {
							in.close();
						} catch (Exception e) {
						}
						has_input = false;
						in = null;
						request.abort();
						// retry, resuming from the bytes already written
						continue retry;
					}

					if (nRead == -1) {
						// check
						if (size > 0 && size != total_bytes) {
							Logger.w(TAG, "content length mismatch");
							break retry;
						}

						// end
						in.close();
						has_input = false;
						in = null;
						result = true;
						break retry;
					}

					total_bytes += nRead;

					// write
					try {
						random.write(buffer, 0, nRead);
					} catch (Exception e) {
						Logger.w(TAG, "can not write data: " + e);
						break retry;
					}
					
					// Checked after writing, so the temp file can hold up to one buffer beyond
					// max_bytes before the download fails.
					if (total_bytes > max_bytes) {
						Logger.w(TAG, "exceed max_bytes: " + total_bytes + " " + max_bytes);
						break retry;
					}
					
					// Checked after every chunk, so a cancelled download stops within one buffer
					// and returns false.
					if (task_info != null && task_info.isCanceled()) {
						break retry;
					}

					// publish progress
					if (monitor != null) {
						monitor.onProgressChange(monitor_obj, size, total_bytes);
					}
				}
			}

			// all completed now
			if (result == true) {
				// move

				random.seek(0);

				// Copied from the start of the temp file, overwriting any existing file with this
				// name.
				File target = new File(dirFile, filename);
				out = new FileOutputStream(target);
				has_output = true;

				while (true) {
					int nread = random.read(buffer);
					if (nread == -1) {
						break;
					}

					out.write(buffer, 0, nread);
				}
			} 
			
		} catch (Exception e) {
			Logger.w(TAG, "download exception: " + e);
			result = false;
		} finally {
			// clean
			try {
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
			}

			try {
				if (has_input) {
					in.close();
				}
				Logger.d(TAG, "clean 1");
			} catch (Throwable e) {
			}

			if (has_output) {
				try {
					out.close();
				} catch (Throwable e) {
					Logger.d(TAG, "close outstream exception: " + e);
				}
			}

			if (has_random) {
				try {
					random.close();
				} catch (Throwable e) {
					Logger.d(TAG, "close random file exception: " + e);
				}
			}
			
			// Removed on success too, because by then its content is already in the target file.
			if (has_temp) {
				try {
					temp.delete();
				} catch (Exception e) {
					Logger.d(TAG, "delete temp file exception: " + in);
				}
			}
						
		}

		return result;
	}
}
