/*
 * File helpers behind LocalStorage: checking directories, writing an in-memory buffer to a file,
 * reading a file back as a deserialized object or UTF-8 text, and deleting or renaming files. A
 * FileNotFoundException while reading yields null with a warning. Other read problems become
 * RuntimeExceptions. Delete and rename failures are only logged.
 */
package org.quademex.support.storage;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;

import org.quademex.core.util.ResourceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Utils {
	private static final Logger log = LoggerFactory.getLogger(Utils.class);
	
	public static String directoryPath(String directory){
		// Appends the platform separator unless it is already there, so paths can be built by
		// plain concatenation; with / as separator, a/b and a/b/ both give a/b/.
		return directory.endsWith(File.separator) ? directory : 
			(directory + File.separator);
	}
	
	// 检查文件夹
	public static void checkDirectory(File directory) throws IOException {
		// An existing path must be a writable directory; a missing one is created along with its
		// parent folders. Any failure is reported as an IOException.
		if (directory.exists()) {
			if (!directory.isDirectory()) {
				throw new IOException(
						directory + "' exists but is not a directory");
			}
			if (!directory.canWrite()) {
				throw new IOException("Directory '" + directory
						+ "' cannot be written to");
			}
		} else {
			if (!directory.mkdirs()) {
				throw new IOException("Directory '" + directory
						+ "' could not be created");
			}
			log.info("auto create directory: " + directory);
		}
	}
	
	// 检查文件
	public static void checkFile(File file) throws IOException {
		if (file.exists()) {
			return;
		}
		
		if (!file.createNewFile()) {
			throw new IOException("create file failed, "
					+ file.getAbsolutePath());
		}
	}
	
	protected void write(ByteArrayOutputStream stream, String fileFullPath) throws IOException {
		FileOutputStream out = null;
		try {
			// FileOutputStream replaces any existing content at this path.
			out = new FileOutputStream( fileFullPath );
			stream.writeTo(out);
			stream.flush();
		}finally {
			ResourceUtils.closeResource(out);
		}
		log.info("write file success! file: {} ",fileFullPath);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T readFile( String fileFullPath, boolean isText ) {
		if(isText) {
			return (T)Utils.readFileToString( fileFullPath );
		}
		
		ObjectInputStream ois = null;
		FileInputStream file = null;
		
		try {
			file = new FileInputStream(fileFullPath);
			ois = new ObjectInputStream(file);
			Object obj = ois.readObject();
			
			return (T)obj;
		} catch (FileNotFoundException e) {
			// doPersist reads this null as nothing left to persist.
			log.warn("file already processed, file: {}",fileFullPath);
			return null;
		} catch (IOException e) {
			throw new RuntimeException("read file failed", e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("class not found!", e);
		} finally {
			ResourceUtils.closeResource(ois);
			ResourceUtils.closeResource(file);
		}
	}
	
	public static String readFileToString( String fileFullPath ) {
		
		BufferedReader reader = null;
		InputStreamReader file = null;
		
		StringBuilder buffer = new StringBuilder();
		try {
			// Read as UTF-8, the charset the text was written in, keeping every line break.
			file = new InputStreamReader(new FileInputStream(fileFullPath), Charsets.UTF_8);
			reader = new BufferedReader(file);
			
			// Reads in 4096-char chunks rather than line by line, so the text comes back exactly
			// as it was stored.
			char[] chars = new char[4096];
			int count;
			while((count = reader.read(chars)) != -1) {
				buffer.append(chars, 0, count);
			}
			
			return buffer.toString();
			
		} catch (FileNotFoundException e) {
			log.warn("file already processed, file: {}",fileFullPath);
			return null;
		} catch (IOException e) {
			throw new RuntimeException("read file failed", e);
		} finally {
			ResourceUtils.closeResource(reader);
			ResourceUtils.closeResource(file);
		}
	}
	
	public static void deleteFile( String fileFullPath ) {
		File file = new File(fileFullPath);
		// A missing file is not an error; a failed delete is logged and leaves the file in place.
		if(file.exists() && !file.delete()) {
			log.warn("delete from failed, {}", fileFullPath);
		}
	}
	
	public static void renameFile( String sourceFile, String targetFile, String extension ) {
		File file = new File(sourceFile);
		if(file.exists()) {
			// The extension is appended to the target path. A failed rename is only logged and
			// leaves the file where it was.
			String newpath = targetFile + extension;
			if(!file.renameTo(new File(newpath))) {
				log.warn("rename file failed, from {} to {}", sourceFile, newpath);
			}
		}
	}
}
