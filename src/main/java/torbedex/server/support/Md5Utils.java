/*
 * Computes the MD5 hex digest of a file, choosing the method from the os.name system property.
 * Names containing "win" read the file in Java through commons-codec; all others run
 * /usr/bin/md5sum and take the first space-separated token of its output.
 */
package torbedex.server.support;

import java.io.FileInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>
 * 获得文件的MD5值
 * </p>
 * 
 *
 */
public class Md5Utils {
	private static final Logger log = LoggerFactory.getLogger(Md5Utils.class);
	
	public static String runMd5(String destPath) throws Exception{
		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf("win") >= 0){
			return runMd5Windows(destPath);
		}
		return runMd5Linux(destPath);
	}
	
	public static String runMd5Linux(String destPath) throws Exception{
		ProcessBuilder processBuilder = new ProcessBuilder("/usr/bin/md5sum",destPath);
		// Error output is merged into the same stream, so reading stdout also drains stderr.
		processBuilder.redirectErrorStream(true);
		Process process = processBuilder.start();
		log.debug("runMd5 started");
		long begin = System.currentTimeMillis();
		String line = IOUtils.toString(process.getInputStream());
		// Elapsed time is logged in whole seconds.
		log.debug("runMd5 finined,time={}",(System.currentTimeMillis()-begin)/1000);
		// md5sum prints the digest, then spaces and the path, so the first token is the digest.
		return line.split(" ")[0];
	}
	
	public static String runMd5Windows(String destPath) throws Exception{
		log.debug("runMd5 started");
		long begin = System.currentTimeMillis();
		FileInputStream inputStream = new FileInputStream(destPath);
        String md5 = DigestUtils.md5Hex(inputStream);
        inputStream.close();
        log.debug("runMd5 finined,time={}",(System.currentTimeMillis()-begin)/1000);
		return md5;
	}
}
