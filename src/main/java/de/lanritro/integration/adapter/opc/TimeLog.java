/*
 * Measures the time from construction to stop and logs it in nanoseconds at a configurable level,
 * which is info by default.
 */
package de.lanritro.integration.adapter.opc;

import de.lanritro.integration.logging.LogLevels;

import org.slf4j.Logger;

public class TimeLog {

	private String message;
	private long start;
	private long end;
	private Logger logger;
	private String level="info";

	public TimeLog(Logger logger, String level, String message){
		this(logger, message);
		this.level=level;
	}

	public TimeLog(Logger logger, String message){
		this.message=message;
		this.logger=logger;
		start=System.nanoTime();
	}

	public void stop() {
		end=System.nanoTime();
		// Each call to stop measures from the same start; for example, start 1000 and end 5000 log
		// "message 4000 ns.".
		LogLevels.INSTANCE.logInLevel(logger, level, message+" "+(end-start)+" ns.", new Object[0]);
	}
}
