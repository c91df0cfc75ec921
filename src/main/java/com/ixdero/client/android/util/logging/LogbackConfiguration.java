/*
 * Builds the logback setup in code on the first call to configureLogging and keeps the two folders
 * it uses in static fields. getLogs and copyLogsToExternal read those fields and see nothing until
 * that first call has run. logDir doubles as the run-once flag, and it is set before the check
 * that logging is bound to logback, so a process not bound to logback never tries again. The root
 * logger sends every event of DEBUG or above to both logcat and the file.
 */
package com.ixdero.client.android.util.logging;

import android.content.Context;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

/**
 * Sets logback-android up in code, once per process: logcat, and the file logs/app.log in the
 * app's files folder, which the About page can send or copy to the external files folder.
 */
public class LogbackConfiguration {

	static Logger log = LoggerFactory.getLogger(LogbackConfiguration.class);

	private static File logDir;
	private static File externalDir;

	/**
	 * Configures logging on the first call; later calls do nothing.
	 *
	 * @param caller the class name of the component asking, for the log
	 */
	public static synchronized void configureLogging(Context context, String caller) {
		// logDir is assigned only below, so non-null means an earlier call got past this point;
		// synchronized keeps two callers from both passing.
		if (logDir != null) {
			return;
		}
		logDir = new File(context.getFilesDir(), "logs");
		// getExternalFilesDir returns null when shared storage is not available, and
		// copyLogsToExternal then does nothing.
		externalDir = context.getExternalFilesDir(null);

		ILoggerFactory factory = LoggerFactory.getILoggerFactory();
		if (!(factory instanceof LoggerContext)) {
			log.warn("Logging is not bound to logback; not configured");
			return;
		}
		LoggerContext lc = (LoggerContext) factory;
		// Drops the appenders and levels that an earlier or automatic configuration put on this
		// context, so each event is written once, and only by the two appenders added below.
		lc.reset();

		// Each encoder and appender gets the context and is started before use; logback components
		// that have not been started produce no output.
		PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
		logcatEncoder.setContext(lc);
		// Logcat keeps its own time and level for each line, so this pattern carries only the
		// thread and the message.
		logcatEncoder.setPattern("[%thread] %msg%n");
		logcatEncoder.start();
		LogcatAppender logcat = new LogcatAppender();
		logcat.setContext(lc);
		logcat.setEncoder(logcatEncoder);
		logcat.start();

		PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
		fileEncoder.setContext(lc);
		// %-5level pads the level to five characters, so INFO becomes "INFO " and the columns line
		// up; %logger{36} shortens the package parts of long logger names to fit about 36
		// characters.
		fileEncoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
		fileEncoder.start();
		FileAppender<ILoggingEvent> file = new FileAppender<ILoggingEvent>();
		file.setContext(lc);
		file.setFile(new File(logDir, "app.log").getAbsolutePath());
		file.setEncoder(fileEncoder);
		file.start();

		ch.qos.logback.classic.Logger root = lc.getLogger(Logger.ROOT_LOGGER_NAME);
		// DEBUG lets debug, info, warn and error through and drops TRACE; it is set on the root
		// logger, so it applies to every logger that has no level of its own.
		root.setLevel(Level.DEBUG);
		root.addAppender(logcat);
		root.addAppender(file);
		// Logged after the appenders are attached, so this line lands both in logcat and in
		// app.log.
		log.info("Logging configured by {}", caller);
	}

	/** The log files; empty before configureLogging. */
	public static List<File> getLogs() {
		List<File> logs = new ArrayList<File>();
		// listFiles returns null when the folder does not exist or cannot be read, and both cases
		// give an empty list; the order is whatever listFiles gives and is not sorted.
		File[] files = logDir == null ? null : logDir.listFiles();
		if (files != null) {
			logs.addAll(Arrays.asList(files));
		}
		return logs;
	}

	/** Copies the log files into the app's external files folder, when there is one. */
	public static void copyLogsToExternal() {
		// Null both before configureLogging has run and when there is no external storage.
		if (externalDir == null) {
			return;
		}
		for (File logFile : getLogs()) {
			try {
				// Keeps the file name, so a later copy replaces the earlier one; a failed copy is
				// logged and the loop goes on with the next file.
				Files.copy(logFile, new File(externalDir, logFile.getName()));
			} catch (IOException e) {
				log.error("Unable to copy " + logFile + " to " + externalDir, e);
			}
		}
	}
}
