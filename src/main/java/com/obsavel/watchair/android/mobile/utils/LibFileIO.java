/*
 * Static helpers for building app and external-storage paths and for reading, writing, sizing,
 * listing and deleting files by path string. The path builders append fixed folder names to
 * context directories or to the external storage root, and each directory path ends with a slash.
 * Each write method first checks its arguments for null, then calls initWriteFile, which uses
 * makeDirs to create missing parent directories and creates an empty file. It then writes in
 * append or overwrite mode and returns LibResult.SUCCESS or FAIL. The readers return null for a
 * null or missing path instead of throwing, and failures are logged or printed rather than
 * rethrown.
 */
package com.obsavel.watchair.android.mobile.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class LibFileIO
{
	public static final String TAG = "LibFileIO";
	/**
	 * Path separator used both to build the directory constants and, in getFileName and makeDirs,
	 * to split a path into segments.
	 */
	public static final String DIR_FINDER = "/";

	/**
	 * Read once when the class loads, so it holds the external storage root as it was then. It
	 * ends with DIR_FINDER so that folder names can be appended directly.
	 */
	public static final String EXT_STORAGE_PATH	= (Environment.getExternalStorageDirectory()).getPath() + DIR_FINDER; 
	/**
	 * Each folder name below ends with a slash so they can be chained: EXT_STORAGE_PATH + this +
	 * EXT_STORAGE_GRACENOTE gives the gracenote folder path used by getGraceNoteDirPath.
	 */
	public static final String EXT_STORAGE_WATCHAIR_DIR = "WatchAir/";
	public static final String EXT_STORAGE_GRACENOTE = "gracenote/";

	public static final String EXT_STORAGE_HOMENETWORK = "homenetwork/";
	// Gracenote
	public static final String DATA_CHANGE_GRACENOTE_FILE_NAME = "change";
	// HomeNetwork
	public static final String HOME_NETWORK_EXEC_FILE_NAME = "running";
	public static final String HOME_NETWORK_RUNNING_FALSE = "0";
	public static final String HOME_NETWORK_RUNNING_TRUE = "1";
	public static final String HOME_NETWORK_RUNNING_FWUPDATE = "2";
	

	/**
	 * get Application Internal Data Directory<br>
	 * [[/data/data/<application package>/]]
	 * 
	 * @param context
	 * @return
	 */
	public static final String getDataDirectory(final Context context) {

		if (context == null) {
			return null;
		}
		// Takes the parent of the app's files directory and appends a slash, so the path getters
		// below can append the change and running file names directly.
		return context.getFilesDir().getParent() + "/";
	}

	/**
	 * get Application Cache Directory [[/data/data/<application package>/cache/]]
	 * @param context
	 * @return
	 */
	public static final String getCacheDirectory(final Context context) {

		if (context == null) {
			return null;
		}
		// A trailing slash is appended so callers can concatenate a file name.
		return context.getCacheDir().getPath() + "/";
	}

	/**
	 * get External Storage Directory [[/sdcard/WatchAir/]]
	 * 
	 * @return
	 */
	public static final String getWatchAirExtDirectory() {
		return EXT_STORAGE_PATH + EXT_STORAGE_WATCHAIR_DIR;
	}

	/**
	 * get Gracenote Folder in /sdcard [[/sdcard/WatchAir/gracenote/]]
	 * 
	 * @return
	 */
	public static final String getGraceNoteDirPath() {
		return EXT_STORAGE_PATH + EXT_STORAGE_WATCHAIR_DIR + EXT_STORAGE_GRACENOTE;
	}

	/**
	 * get change file's path in dataDir
	 * 
	 * @param context
	 * @return
	 */
	public static final String getChangeGracenoteFilePath(Context context) {

		// Without this check, a null from getDataDirectory would be concatenated into the string
		// "nullchange" instead of returning null.
		if (context == null) {
			return null;
		}
		else {
			return (getDataDirectory(context) + DATA_CHANGE_GRACENOTE_FILE_NAME);
		}

	}
	
	/**
	 * Builds the path of the running file in the same data directory as the change file; a null
	 * context gives null.
	 */
	public static final String getHomeNetworkRunningFilePath(Context context) {

		if (context == null) {
			return null;
		}
		else {
			return (getDataDirectory(context) + HOME_NETWORK_EXEC_FILE_NAME);
		}

	}
	

	/**
	 * Get file name from the specified file path<br>
	 *  Example)
	 * "/sdcard/watchAir/myFile.txt" -> "myFile.txt"<br>
	 * 
	 * @param path
	 */
	public static final String getFileName(String path) {

		String getFileName = null;

		if (path == null) {
			return getFileName;
		}
		else {
			// lastIndexOf finds the final separator. If that separator is the last character, the
			// path names a directory and null is returned, so "/sdcard/WatchAir/" gives null.
			int index = path.lastIndexOf(LibFileIO.DIR_FINDER);
			if (index >= (path.length() - 1)) { /* path's last word is LibFileIO.DIR_FINDER */
				return getFileName;
			}
			else if (index < 0) {
				return path; /* if path do not have the LibFileIO.DIR_FINDER, then return the param string path. */
			}
			else {
				getFileName = path.substring(index + 1);
			}
		}

		return getFileName;
	}

	/**
	 * Make the directory to the specified path
	 * 
	 * @param path
	 * @return
	 */
	public static final boolean makeDir(String path) {

		// mkdirs also creates missing parents. An existing path counts as success even when it is
		// a plain file rather than a directory.
		File mkDir = new File(path);

		if (!mkDir.exists()) {
			if (!mkDir.mkdirs()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * [[/sdcard/test1/test2/test3/]]<br>
	 * 
	 * if test3 does not exist, then make that (test1, test2 folder make
	 * too) before save contents
	 * 
	 * @param path
	 * @return
	 */
	public static final boolean makeDirs(String path) {

		// Walks the path one separator at a time, growing dirPath and creating each missing
		// directory; the text after the last separator is never created. For "/sdcard/a/b.txt" it
		// visits "/" (skipped), "/sdcard/" (exists), then "/sdcard/a/" (made if missing), and
		// leaves "b.txt" alone. The result reflects only the last directory handled, and is false
		// for a null path or a path with no separator.
		boolean isDirMake_Success = false;

		String dirPath = "";
		String tempPath = "";
		String tempPathDir = "";
		if (path == null) {
			LibDebug.e(TAG, "makeDirs(), path is null...");
		}
		else if (isFileExist(path)) {
			// An existing full path short-circuits, so no segments are walked.
			return true;
		}
		else {
			tempPath = path;
			while (tempPath != null) {

				if (tempPath.length() <= 0) {
					break;
				}

				int index = tempPath.indexOf(DIR_FINDER);

				if (index < 0) {
					tempPath = null;
					break;
				}
				else {
					tempPathDir = tempPath.substring(0, index + 1);
				}

				dirPath = dirPath + tempPathDir;

				// A segment that TypeCoercion.isStringEquals matches to DIR_FINDER, such as the
				// leading slash, is added to dirPath but not created.
				if (TypeCoercion.isStringEquals(tempPathDir, LibFileIO.DIR_FINDER)) {
					// do nothing
				}
				else if (isFileExist(dirPath) == false) {
					if (makeDir(dirPath)) {
						LibDebug.v(TAG, "makeDirs(), make success [dirPath:" + dirPath + "]");
						isDirMake_Success = true;
					}
					else {
						LibDebug.e(TAG, "makeDirs(), make fail... [dirPath:" + dirPath + "]");
						isDirMake_Success = false;
					}
				}
				else /* if(isFileExist(dirPath) == true) */{
					isDirMake_Success = true;
				}

				if (tempPath != null) {
					// Drops the consumed segment and its separator so that the next indexOf finds
					// the following separator.
					tempPath = tempPath.substring(index + 1, tempPath.length());
				}
			}
		}

		return isDirMake_Success;
	}

	/**
	 * Determine whether a PATH exists or not
	 * 
	 * @param path
	 * @return
	 */
	public static final boolean isFileExist(String path) {

		boolean isExist = false;

		if (path == null) {
			return isExist;
		}

		File file = new File(path);
		isExist = file.exists();
		return isExist;
	}

	/**
	 * Get file size from the specified file path<br>
	 * 
	 * @param path
	 * @return
	 */
	public static final long getFileSize(String path) {

		/*
		 * -1 : error
		 * nFileSize : success
		 */
		long nFileSize = -1;

		if (path == null) {
			LibDebug.e(TAG, "getFileSize(), path is null...");
		}
		else if (isFileExist(path) == false) {
			LibDebug.e(TAG, "getFileSize(), file is not exist... [path:" + path + "]");
		}
		else {
			File file = new File(path);
			if (file.exists()) {
				nFileSize = file.length();
			}
		}

		return nFileSize;
	}

	/**
	 * Return file lists included in the directory of specified path
	 * 
	 * @param path
	 * @return
	 */
	public static final File[] getDirectoryFileList(String path) {

		File[] getFileList = null;

		if (path == null) {
			LibDebug.e(TAG, "getDirectoryFileList(), path is null...");
		}
		else if (isFileExist(path) == false) {
			LibDebug.e(TAG, "getDirectoryFileList(), directory is not exist... [path:" + path + "]");
		}
		else {
			File file = new File(path);
			getFileList = file.listFiles();
			// An empty directory yields null. So does a path that is not a directory, because
			// listFiles returns null for it, so callers cannot tell these cases apart from a
			// missing path by the result.
			if (getFileList != null && getFileList.length < 1) {
				getFileList = null;
			}
		}

		return getFileList;
	}

	/**
	 * Save file after receiving Byte type<br>
	 * 
	 * @param path
	 *            : including file name
	 * @param buffer
	 *            : Byte data
	 * @param isAppend
	 *            : 'true' if you want more contents on the original file,
	 *            'false' to overwrite
	 * @return
	 */
	public static final int write(final String path, final byte[] buffer, final boolean isAppend) {
		// Unlike the String overloads, an empty byte array is accepted: the file is still created,
		// or truncated when isAppend is false.
		int isSuccess = LibResult.FAIL;

		if (path == null) {
			LibDebug.e(TAG, "write(), path is null...");
		}
		else if (buffer == null) {
			LibDebug.e(TAG, "write(), buffer is null...");
		}
		else {

			FileOutputStream fos = null;
			// initWriteFile creates any missing parent directories and an empty file. It returns
			// null only when the path was null or file creation threw.
			File file = initWriteFile(path);

			if (file == null) {
				LibDebug.e(TAG, "write(), init error... [path:" + path + "]");
			}
			else {
				if (file != null) {
					try {
						fos = new FileOutputStream(file, isAppend);
						fos.write(buffer);
						// The stream is closed and nulled inside the try, so the catch closes it
						// only when the write or the close failed partway.
						fos.close();
						fos = null;

						isSuccess = LibResult.SUCCESS;
					}
					catch (IOException e) {
						e.printStackTrace();
						closeQuietly(fos);
						LibDebug.e(TAG, "write(), IOException e : " + e.getMessage());
					}
				}
			}
		}

		return isSuccess;
	}

	/**
	 * Save file after receiving String<br>
	 * 
	 * @param path
	 * @param message
	 * @param isAppend
	 *            : 'true' if you want more contents on the original file,
	 *            'false' to overwrite
	 * @return
	 */
	public static final int write(final String path, final String message, final boolean isAppend) {
		// An empty message is rejected and returns FAIL without touching the file.
		int isSuccess = LibResult.FAIL;

		if (path == null) {
			LibDebug.e(TAG, "write(), path is null...");
		}
		else if ((message == null) || (message.length() < 1)) {
			LibDebug.e(TAG, "write(), message is null...");
		}
		else {

			BufferedWriter bfw = null;
			File file = initWriteFile(path);

			if (file == null) {
				LibDebug.e(TAG, "write(), init error... [path:" + path + "] [message:" + message + "]");
			}
			else {
				try {
					bfw = new BufferedWriter(new FileWriter(file, isAppend));
					bfw.write(message);
					bfw.close();
					bfw = null;

					isSuccess = LibResult.SUCCESS;
				}
				catch (IOException e) {
					e.printStackTrace();
					closeQuietly(bfw);
					LibDebug.e(TAG, "write(), IOException e : " + e.getMessage());
				}
			}
		}
		return isSuccess;
	}

	/**
	 * Save file after receiving string array(String[])<br>
	 * 
	 * @param path
	 * @param message
	 * @param isAppend
	 *            : 'true' if you want more contents on the original file,
	 *            'false' to overwrite
	 * @return
	 */
	public static final int write(final String path, final String[] message, final boolean isAppend) {
		// An empty array is rejected, but a null element inside the array still writes its
		// newline.
		int isSuccess = LibResult.FAIL;

		if (path == null) {
			LibDebug.e(TAG, "write(), path is null...");
		}
		else if ((message == null) || (message.length < 1)) {
			LibDebug.e(TAG, "write(), message is null...");
		}
		else {

			BufferedWriter bfw = null;
			File file = initWriteFile(path);

			if (file == null) {
				LibDebug.e(TAG, "write(), init error... [path:" + path + "] [message[0]:" + message[0] + "]");
			}
			else {
				try {
					bfw = new BufferedWriter(new FileWriter(file, isAppend));
					// Each element is followed by "\n", so {"a", null, "b"} writes "a\n\nb\n".
					for (int i = 0; i < message.length; i++) {
						if (message[i] != null) {
							bfw.write(message[i]);
						}

						bfw.write("\n");
					}
					bfw.close();
					bfw = null;

					isSuccess = LibResult.SUCCESS;
				}
				catch (IOException e) {
					e.printStackTrace();
					closeQuietly(bfw);
					LibDebug.e(TAG, "write(), IOException e : " + e.getMessage());
				}
			}
		}
		return isSuccess;
	}

	/**
	 * Same checks as write(String), but it appends one "\n" after the message, so repeated appends
	 * give one line per call.
	 */
	public static final int writeLine(final String path, final String message, final boolean isAppend) {
		int isSuccess = LibResult.FAIL;

		if (path == null) {
			LibDebug.e(TAG, "writeLine(), path is null...");
		}
		else if ((message == null) || (message.length() < 1)) {
			LibDebug.e(TAG, "writeLine(), message is null...");
		}
		else {

			BufferedWriter bfw = null;
			File file = initWriteFile(path);

			if (file == null) {
				LibDebug.e(TAG, "writeLine(), init error... [path:" + path + "] [message:" + message + "]");
			}
			else {
				try {
					bfw = new BufferedWriter(new FileWriter(file, isAppend));
					bfw.write(message);
					bfw.write("\n");
					bfw.close();
					bfw = null;

					isSuccess = LibResult.SUCCESS;
				}
				catch (IOException e) {
					e.printStackTrace();
					LibDebug.e(TAG, "writeLine(), IOException e :" + e.getMessage());
					closeQuietly(bfw);
				}
			}
		}
		return isSuccess;
	}

	/**
	 * Read file after reducing Byte type <br>
	 * 
	 * @param path
	 * @return
	 */
	public static final byte[] readFile(final String path) {

		// Returns null for a null path, a missing file, a failed open, or an empty file, where
		// available() reports 0.
		byte[] _message = null;

		if (path == null) {
			LibDebug.e(TAG, "readFile(), path is null...");
		}

		else {

			boolean _isFileExist = isFileExist(path);

			if (_isFileExist == true) {
				File _file = new File(path);
				FileInputStream _fileIn = null;
				try {
					_fileIn = new FileInputStream(_file);
				}
				catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				if (_fileIn != null) {
					try {

						// The buffer is sized from available() and filled by a single read call.
						int nCount = _fileIn.available();
						if (nCount > 0) {

							_message = new byte[nCount];
							_fileIn.read(_message);
						}

						if (_fileIn != null) {
							_fileIn.close();
						}

					}
					catch (IOException e) {
						e.printStackTrace();
						LibDebug.e(TAG, "readFile(), IOException e :" + e.getMessage());
						closeQuietly(_fileIn);
					}
				}

			}

		}
		return _message;
	}

	/**
	 * Read file after reducing String type
	 * 
	 * @param path
	 * @return
	 */
	public static final String[] readLineFile(final String path) {

		// Returns null for a null or missing path or when opening or reading fails, and a
		// zero-length array for an empty file.
		String[] dataString = null;

		if (path == null) {
			LibDebug.e(TAG, "readLineFile(), path is null...");
			return dataString;
		}

		if (isFileExist(path) == false) {
			return dataString;
		}
		File file = null;
		FileInputStream mFileInputStream = null;

		boolean readFinish = false;
		int nLength = 0;
		String[] remaindStringData = null;
		BufferedReader mBufferedReader = null;

		try {
			file = new File(path);
			mFileInputStream = new FileInputStream(file);

			if (mFileInputStream != null) {
				// Lines are decoded as UTF-8, and readLine strips their line terminators.
				mBufferedReader = new BufferedReader(new InputStreamReader(mFileInputStream, "UTF-8"));
			}
			String tempString = null;

			if (mBufferedReader != null) {
				// Lines are gathered in a buffer that starts at 1024 slots and doubles when full,
				// then copied into an array of exactly nLength. For example, 1500 lines grow the
				// buffer to 2048 once and return 1500 entries.
				remaindStringData = new String[1024];
				int len = 0;
				while ((tempString = mBufferedReader.readLine()) != null) {
					len++;
					// grow the line buffer when it is full
					if (nLength >= remaindStringData.length) {
						remaindStringData = Arrays.copyOf(remaindStringData, remaindStringData.length * 2);
					}
					remaindStringData[nLength] = tempString;
					// nLength counts the lines stored so far, so at the top of each pass it is the
					// next free slot.
					nLength = len;
				}
				readFinish = true;
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			LibDebug.e(TAG, "readLineFile(), FileNotFoundException e :" + e.getMessage());
			mFileInputStream = null;
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			LibDebug.e(TAG, "readLineFile(), UnsupportedEncodingException e :" + e.getMessage());
			if (mFileInputStream != null) {
				try {
					mFileInputStream.close();
				}
				catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			LibDebug.e(TAG, "readLineFile(), IOException e :" + e.getMessage());
			if (mFileInputStream != null) {
				try {
					mFileInputStream.close();
				}
				catch (IOException e1) {
					e1.printStackTrace();
					LibDebug.e(TAG, "readLineFile(), IOException e :" + e.getMessage());
				}
			}
			if (mBufferedReader != null) {
				try {
					mBufferedReader.close();
				}
				catch (IOException e1) {
					e1.printStackTrace();
					LibDebug.e(TAG, "readLineFile(), IOException e1 :" + e1.getMessage());
				}
			}
		}

		// Only a read that reached end of file produces a result. The streams are closed here on
		// success, since the try has no finally block.
		if (readFinish == true) {

			dataString = new String[nLength];

			for (int i = 0; i < nLength; i++) {
				dataString[i] = remaindStringData[i];
			}

			if (mFileInputStream != null) {
				try {
					mFileInputStream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (mBufferedReader != null) {
				try {
					mBufferedReader.close();
				}
				catch (IOException e1) {
					e1.printStackTrace();
				}
			}

		}
		return dataString;
	}

	/**
	 * Reads the file as UTF-8 and joins its lines with no separator, so "a\nb\n" becomes "ab". A
	 * null path, a missing file or an empty file gives null.
	 */
	public static final String readFileString(String path) {

		String message = null;
		if (path == null) {

			LibDebug.e(TAG, "readFileString(), path is null...");

		}
		else if (isFileExist(path)) {

			File file = null;
			FileInputStream mFileInputStream = null;
			BufferedReader mBufferedReader = null;
			StringBuilder sbr = null;
			try {
				file = new File(path);
				mFileInputStream = new FileInputStream(file);
				if (mFileInputStream != null) {
					mBufferedReader = new BufferedReader(new InputStreamReader(mFileInputStream, "UTF-8"));

				}
				String tempString = null;
				if (mBufferedReader != null) {
					while ((tempString = mBufferedReader.readLine()) != null) {
						// The builder is created on the first line read, which is why an empty
						// file yields null rather than an empty string.
						if (sbr == null) {
							sbr = new StringBuilder();
						}
						sbr.append(tempString);
					}
				}
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
				LibDebug.e(TAG, "readFileString(), FileNotFoundException e :" + e.getMessage());
				mFileInputStream = null;
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				LibDebug.e(TAG, "readFileString(), UnsupportedEncodingException e :" + e.getMessage());
				if (mFileInputStream != null) {
					try {
						mFileInputStream.close();
					}
					catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				LibDebug.e(TAG, "readFileString(), IOException e :" + e.getMessage());
				if (mFileInputStream != null) {
					try {
						mFileInputStream.close();
					}
					catch (IOException e1) {
						e1.printStackTrace();
						LibDebug.e(TAG, "readFileString(), IOException e :" + e.getMessage());
					}
				}
				if (mBufferedReader != null) {
					try {
						mBufferedReader.close();
					}
					catch (IOException e1) {
						e1.printStackTrace();
						LibDebug.e(TAG, "readFileString(), IOException e1 :" + e1.getMessage());
					}
				}
			}
			// These closes run after the try whether or not one of the catch blocks above ran.
			if (mFileInputStream != null) {
				try {
					mFileInputStream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (mBufferedReader != null) {
				try {
					mBufferedReader.close();
				}
				catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			// Lines appended before an exception are still returned.
			if (sbr != null) {
				message = sbr.toString();
			}
		}
		return message;
	}

	/**
	 * A path that does not exist counts as deleted and returns true. A null path returns false,
	 * and File.delete also fails on a non-empty directory.
	 */
	public static final boolean deleteFile(final String path) {

		boolean isSuccess = false;

		if (path != null) {

			File deleteFile = new File(path);

			if (deleteFile.exists() == false) {
				isSuccess = true;
			}
			else {
				isSuccess = deleteFile.delete();
			}

		}

		return isSuccess;
	}

	/**
	 * Closes the stream and swallows any IOException; the write methods call it from their catch
	 * blocks. A null argument, from a stream that was never opened, is ignored.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Prepares a file for writing: creates missing parent directories through makeDirs, then an
	 * empty file if it is still absent. A false from createNewFile is only logged and the File is
	 * still returned, so null comes back only for a null path or an IOException.
	 */
	private static final File initWriteFile(String path) {
		File file = null;

		if (path == null) {
			return file;
		}

		if (isFileExist(path) == false) {
			// makeDirs creates only the directories up to the last separator, leaving the file
			// name itself for createNewFile below.
			makeDirs(path);
		}

		boolean _isFileExist = isFileExist(path);
		File _file = new File(path);
		try {
			if (_isFileExist == false) {
				if (!_file.createNewFile()) {
					LibDebug.e(TAG, "create fail... [" + _file.getPath() + "]");
				}
			}

			file = _file;

		}
		catch (IOException e) {
			e.printStackTrace();
			LibDebug.e(TAG, "initWriteFile(), [path:" + path + "] IOException e :" + e.getMessage());
		}
		return file;
	}

}
