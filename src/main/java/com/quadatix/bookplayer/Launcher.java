package com.quadatix.bookplayer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;

public class Launcher {

	/**
	 * {@code --self-test <result-file> <audio>...} runs
	 * {@link SelfTest} instead of the UI and exits with its result.
	 * Anything else behaves as a normal launch, including command
	 * line arguments.
	 */
	public static void main(String[] args) {
		// Needs a result file and at least one audio file; a bare "--self-test" or one with only a
		// result file launches the UI normally.
		if (args.length >= 3 && "--self-test".equals(args[0])) {
			List<Path> files = new ArrayList<>();
			for (int i = 2; i < args.length; i++)
				files.add(Path.of(args[i]));
			int result = SelfTest.run(Path.of(args[1]), files);
			Platform.exit();
			System.exit(result);
		}
		Application.launch(App.class, args);
	}
}
