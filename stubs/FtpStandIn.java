// Stand-in for the newsroom's FTP server, which can't be had here: Apache FtpServer on
// 127.0.0.1:21 with the two accounts that UploadToFTP and CopyOnFTP log in with, both writable
// and sharing one root folder. It speaks FTP over TLS (AUTH TLS) with the newsroom's certificate
// and, like a server that requires it, takes no login before TLS and no transfer before PROT P.
// Run: java -cp <ftpserver-core and its dependencies> stubs/FtpStandIn.java <root folder> <PKCS12 keystore>

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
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
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(new File(args[1]));
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword("newsroom");
		listener.setSslConfiguration(ssl.createSslConfiguration());
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(users);
		factory.setFtplets(Collections.singletonMap("tls", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws IOException {
				String command = request.getCommand().toUpperCase();
				boolean clear = Set.of("USER", "PASS").contains(command) ? !session.isSecure()
						: Set.of("STOR", "RETR", "LIST", "NLST").contains(command) && !session.getDataConnection().isSecure();
				if (!clear)
					return FtpletResult.DEFAULT;
				try {
					session.write(new DefaultFtpReply(521, "Use TLS: AUTH TLS before login, PROT P before transfers"));
				} catch (FtpException e) {
					throw new IOException(e);
				}
				return FtpletResult.SKIP;
			}
		}));
		FtpServer server = factory.createServer();
		server.start();
		System.out.println("FTP stand-in on 127.0.0.1:21, root " + root.getAbsolutePath());
	}
}
