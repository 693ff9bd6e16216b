/*
 * Starts a thread on create that binds a server socket and accepts connections, giving each its
 * own thread that reads lines until the peer closes. onDestroy closes the server socket, which
 * makes accept throw and ends the accept loop. START_STICKY asks the system to recreate the
 * service after it is killed.
 */
package com.cydedex.ui.service.remote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cydedex.support.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The other end of the keep-alive of CydedexService's inner service: it listens on 127.0.0.1:38459
 * and reads the lines the inner service writes there every 30 s. While it runs, the inner
 * service's connection holds; when the inner service cannot connect, it restarts this service.
 */
public class CoreService extends Service
{
	private static final int PORT = 38459;

	private ServerSocket serverSocket;

	private Thread acceptThread;

	@Override
	public void onCreate() {
		super.onCreate();
		acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "CoreService");
		acceptThread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		closeServer();
		super.onDestroy();
	}

	private void acceptLoop() {
		try {
			// Bound to loopback only, with a backlog of 4; if the port is taken the constructor
			// throws and the loop ends with just a log line.
			ServerSocket server = new ServerSocket(PORT, 4, InetAddress.getByName("127.0.0.1"));
			// The socket is set on the accept thread but closed from onDestroy, so both sides hold
			// the service's lock.
			synchronized (this) {
				serverSocket = server;
			}
			while (!server.isClosed()) {
				final Socket socket = server.accept();
				new Thread(new Runnable() {
					@Override
					public void run() {
						readKeepAlive(socket);
					}
				}, "CoreService-client").start();
			}
		} catch (IOException e) {
			Logger.debug("CoreService stopped listening: " + e.getMessage());
		}
	}

	/**
	 * The lines are only logged; the thread ends when the peer closes or a read fails, and the
	 * socket is closed either way.
	 */
	private void readKeepAlive(Socket socket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				Logger.debug("CoreService: " + line);
			}
		} catch (IOException e) {
			Logger.debug("CoreService connection closed: " + e.getMessage());
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private synchronized void closeServer() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Cleared so a second call does nothing.
			serverSocket = null;
		}
	}
}
