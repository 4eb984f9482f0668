package com.quadatix.bookplayer.update;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

/** Asks the update server for the latest release. Its answer is a properties file:
 *  {@code version}, {@code date}, {@code notes}, and {@code download.KIND} for each package
 *  kind (see {@link #kindHere()}), an address that may be relative to the file's own.
 *  @see UpdateDialog */
public final class UpdateCheck {

	private UpdateCheck() {
	}

	/** The latest release, as the server describes it. */
	public static final class Release {

		private final Properties answer;
		private final URI base;

		private Release(Properties answer, URI base) {
			this.answer = answer;
			this.base = base;
		}

		public String version() {
			return answer.getProperty("version").strip();
		}

		/** Empty when absent, as are the notes. */
		public String date() {
			return answer.getProperty("date", "").strip();
		}

		public String notes() {
			return answer.getProperty("notes", "").strip();
		}

		/** The address of this kind's package, or null when the answer names none. */
		public URI download(String kind) {
			String d = answer.getProperty("download." + kind);
			return d == null || d.isBlank() ? null : base.resolve(d.strip());
		}
	}

	/** This build's version from the jar manifest; null in a development build. */
	public static String currentVersion() {
		return UpdateCheck.class.getPackage().getImplementationVersion();
	}

	/** The release that the properties file at url describes, or null when the answer can't be
	 *  read; throws when the server can't be reached. */
	public static Release fetch(String url, String current) throws IOException, InterruptedException {
		URI uri = URI.create(url);
		HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).followRedirects(HttpClient.Redirect.NORMAL).build();
		HttpResponse<String> resp = client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30))
				.header("User-Agent", "BookPlayer-Desktop/" + current).GET().build(), HttpResponse.BodyHandlers.ofString());
		if (resp.statusCode() != 200)
			return null;
		Properties p = new Properties();
		try {
			p.load(new StringReader(resp.body()));
		} catch (IllegalArgumentException e) {
			return null;
		}
		return p.getProperty("version", "").isBlank() ? null : new Release(p, uri);
	}

	/** Dotted versions compared number by number: "1.10" is newer than "1.9", "1.2" equals "1.2.0". */
	public static boolean isNewer(String candidate, String current) {
		String[] a = candidate.strip().split("\\."), b = current.strip().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int c = Long.compare(number(a, i), number(b, i));
			if (c != 0)
				return c > 0;
		}
		return false;
	}

	/** The leading digits of part i, 0 when absent. */
	private static long number(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].replaceAll("^(\\d*).*$", "$1") : "";
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}

	/** This machine's package kind: "windows-setup", "mac-apple-silicon", "mac-intel",
	 *  "linux-deb", or "linux-tar" for an archive to extract. */
	public static String kindHere() {
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.contains("win"))
			return "windows-setup";
		if (os.contains("mac"))
			return System.getProperty("os.arch", "").contains("aarch64") ? "mac-apple-silicon" : "mac-intel";
		return Files.isExecutable(Path.of("/usr/bin/dpkg")) ? "linux-deb" : "linux-tar";
	}
}
