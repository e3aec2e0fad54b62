package com.misalia.shakeaccessctrl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

//Runs a stand-in of stubs/ as its own process on this machine and reads what it prints
final class StandIn {
	private final Process mProcess;
	private final BlockingQueue<String> mLines = new LinkedBlockingQueue<String>();

	StandIn(String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", "target/classes", "-Djava.library.path=target/native", mainClass));
		command.addAll(Arrays.asList(args));
		mProcess = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						mLines.add(line);
					}
				} catch (IOException e) {
					mLines.add(e.toString());
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
		expect("listening");
	}

	//the next printed line that holds part, waiting up to 5 s for each line
	String expect(String part) throws InterruptedException {
		for (String line = mLines.poll(5, TimeUnit.SECONDS); line != null; line = mLines.poll(5, TimeUnit.SECONDS)) {
			if (line.contains(part)) {
				return line;
			}
		}
		throw new AssertionError("stand-in printed no line with: " + part);
	}

	void stop() throws InterruptedException {
		mProcess.destroy();
		mProcess.waitFor();
	}
}
