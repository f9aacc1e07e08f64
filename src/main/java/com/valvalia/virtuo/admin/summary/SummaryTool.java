/*
 * Command-line entry point that ignores its arguments, logs a not-implemented error through usage
 * and exits with status -1.
 */
package com.valvalia.virtuo.admin.summary;

import com.valvalia.virtuo.admin.spi.Tool;

public class SummaryTool extends Tool {

	public static void main(String[] args) {
		SummaryTool tool = new SummaryTool();
		System.exit(tool.run(args));
	}

	protected void usage() {

		getLogger().error("Not implemented yet");
	}

	protected int run(String[] args) {
		usage();
		return -1;
	}

}
