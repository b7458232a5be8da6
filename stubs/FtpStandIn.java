// Stand-in for the newsroom's FTP server, which can't be had here: Apache FtpServer on
// 127.0.0.1:21 with the two accounts that UploadToFTP and CopyOnFTP log in with, both writable
// and sharing one root folder.
// Run: java -cp <ftpserver-core and its dependencies> stubs/FtpStandIn.java <root folder>

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpStandIn {

	public static void main(String[] args) throws Exception {
		File root = new File(args[0]);
		root.mkdirs();
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		String[][] accounts = { { "YOUR_FTP_USER", "YOUR_FTP_PASSWORD" },
				{ "FTP_USER_PLACEHOLDER", "FTP_PASSWORD_PLACEHOLDER" } };
		for (String[] account : accounts) {
			BaseUser user = new BaseUser();
			user.setName(account[0]);
			user.setPassword(account[1]);
			user.setHomeDirectory(root.getAbsolutePath());
			user.setAuthorities(Collections.singletonList(new WritePermission()));
			users.save(user);
		}
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(users);
		FtpServer server = factory.createServer();
		server.start();
		System.out.println("FTP stand-in on 127.0.0.1:21, root " + root.getAbsolutePath());
	}
}
