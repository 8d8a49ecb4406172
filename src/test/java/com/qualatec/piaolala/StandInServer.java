package com.qualatec.piaolala;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in server (stubs/server/server.py) on 127.0.0.1:80 before the tests run and stops it after;
 * its control calls give tests a fresh state and let them read or change it.
 */
public class StandInServer extends RunListener {
	@Override
	public void testRunStarted(Description description) throws Exception {
		// A server left over from an earlier run would still hold port 80, so start() would
		// connect at once and the tests would run against its old state; it is stopped first.
		stop();
		// start() appends to the log, so deleting it here keeps only this run's output.
		new File("target/stand-in-server.log").delete();
		start();
	}

	@Override
	public void testRunFinished(Result result) {
		stop();
	}

	/** Starts the server, with the state of data.json, and waits until it answers. */
	public static void start() throws Exception {
		new File("target").mkdirs();
		new ProcessBuilder("python3", "stubs/server/server.py").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stand-in-server.log"))).start();
		// Polls the port up to 100 times, 100 ms apart, which allows about 10 s for python3 to
		// start listening.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", 80)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the stand-in server did not start, see target/stand-in-server.log");
	}

	/** Stops the server: the app finds its servers down. */
	public static void stop() {
		// Servers are matched by command line rather than by a kept process handle, so this also
		// stops one started by an earlier run. The join waits for the exit, so the port is free
		// before start() is called again.
		ProcessHandle.allProcesses()
				.filter(p -> p.info().commandLine().orElse("").contains("stubs/server/server.py"))
				.forEach(p -> {
					p.destroy();
					p.onExit().join();
				});
	}

	/** A request to the stand-in server; returns the body of its answer. */
	public static String call(String method, String path, String body) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1" + path).openConnection();
			conn.setRequestMethod(method);
			if (body != null) {
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes("UTF-8"));
				}
			}
			try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
				// With "\A" as the delimiter the whole body is one token; an empty body gives ""
				// rather than an exception.
				return s.useDelimiter("\\A").hasNext() ? s.next() : "";
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
