/*
 * Command-line tool for inspecting and changing database data-file space. run strips an optional
 * "-dbconf name" prefix (default configuration "vtdb") and maps the next word to an action. It
 * then opens a connection, enables DbmsOutput capture and hands the remaining arguments to one
 * handler. Each handler checks its own argument count and returns 0 or -1. run prints the captured
 * server output, commits and closes everything, and main passes the result on as the exit status.
 */
package com.valvalia.virtuo.admin.dbspace;

import com.valvalia.virtuo.admin.dbutil.DbmsOutput;
import com.valvalia.virtuo.admin.spi.Tool;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * This tool provides utility functions to manage available disk space.
 */
public class DbSpaceTool extends Tool {
	/**
	 * Internal action codes, used only to select the handler in run's switch.
	 */
	private static final int ACTION_STATS = 0;
	private static final int ACTION_ADD_FILE = 1;
	private static final int ACTION_MODIFY_FILE = 2;
	private static final int ACTION_RECOVER_FULL_TBS = 3;
	
	/**
	 * Matched with String.equals, so option words are case-sensitive and must match exactly.
	 */
	public static final String OP_STATS          = "-stats";
	public static final String OP_ADD_FILE       = "-addfile";
	public static final String OP_MODIFY_FILE    = "-modifyfile";
	public static final String OP_DBCONF         = "-dbconf";
	public static final String OP_RECOVER_FULL_TBS = "-recoverfulltbs";
	
	/**
	 * Show tool usage.
	 *
	 */
	protected void usage() {
		// Logged at error level; each handler calls this when its argument count is wrong and then
		// returns -1.
		getLogger().error(
				"USAGE: dbspace_admin [-dbconf conf_name] parameters\n" +
				"    - Database space stats: "+OP_STATS+"\n" + 
				"    - Add a data file: " +OP_ADD_FILE+" tablespace path size_in_mb\n" +
				"    - Modify a data file: " +OP_MODIFY_FILE+" path size_in_mb\n" +
				"    - Recover full table space: " +OP_RECOVER_FULL_TBS+"\n"
				);
	}

	/**
	 * Main method.
	 * @param args command line parameters
	 * @throws Exception in case of error
	 */
	public static void main( String[] args ) throws Exception {
		// run's result (0 or -1) becomes the process exit status.
		System.exit( new DbSpaceTool().run( args ) );
	}
	
	/**
	 * Adds a file to a tablespace.
	 * 
	 * Permitted parameters:
	 * - 0:<tablespace>
	 * - 1:<full path>
	 * - 2:<size in MB> 
	 * 
	 * @param connection active connection.
	 * @param args CLI parameters (without the action).
	 */
	private int addFile( Connection connection, String[] args )
		throws SQLException
	{
		CallableStatement stmt = null;
		String tablespace = null;
		// The -1 sentinel survives a failed parse because the catch below is empty, so the size
		// check that follows rejects non-numeric input.
		int size = -1;
		String path = null;
		
		if( args.length != 3 ) {
			usage();
			return -1;
		}
		
		tablespace = args[0];
		try {
			size = Integer.parseInt(args[2]);
		}
		catch(NumberFormatException e) {}

		// Zero, negative, non-numeric and also 1 are rejected; for example "1" fails and "2"
		// passes.
		if( size <= 1 ) {
			getLogger().error("Invalid size specified");
			return -1;
		}

		path = args[1];
		File pathFile = new File(path);
		// The check runs on the machine running the tool, against its local file system.
		if( !pathFile.isDirectory() ) {
			getLogger().error("The specified path is not a directory");
			return -1;
		}
		if( !pathFile.exists() ) {
			getLogger().error("The specified path does not exist");
			return -1;
		}
		
		try {
			// The named placeholders are bound by position. The procedure reports through the
			// NUMERIC out parameter 4, where 0 means success; any other status is logged and
			// turned into -1.
			stmt = connection.prepareCall("call validate_add_and_rpt_params(:tbspace,:sz,:loc,:status)" );
			stmt.setString( 1, tablespace );
			stmt.setInt( 2, size );
			stmt.setString( 3, path );
			stmt.registerOutParameter( 4, Types.NUMERIC );
			stmt.execute();
			int res = stmt.getInt(4);
			
			if( res == 0 )
				return 0;
			
			getLogger().error("Adding a data file failed, error: "+res);
			return -1;
		}
		finally {
			// A close failure is ignored so it cannot replace the returned value or an exception
			// already in flight.
			if( stmt!=null ) try{ stmt.close(); }catch(SQLException e){}
		}
	}
	
	/**
	 * Resizes a data-file.
	 * 
	 * <code>call wm_datafile_mgmt.resize_datafile(:loc,:sz,:status)</code>
	 * 
	 * @param connection active connection.
	 * @param args CLI parameters (without the action).
	 */
	private int modifyFile( Connection connection, String[] args )
		throws SQLException
	{
		CallableStatement stmt = null;
		int size = -1;
		String path = null;
		
		if( args.length != 2 ) {
			usage();
			return -1;
		}
		
		try {
			size = Integer.parseInt(args[1]);
		}
		catch(NumberFormatException e) {}

		// Same rule as addFile: the size must parse to 2 or more.
		if( size <= 1 ) {
			getLogger().error("Invalid size specified");
			return -1;
		}

		path = args[0];
		File pathFile = new File(path);
		// Only existence is checked here; unlike addFile, the path need not be a directory.
		if( !pathFile.exists() ) {
			getLogger().error("The specified path does not exist");
			return -1;
		}
		
		try {
			stmt = connection.prepareCall("call wm_datafile_mgmt.resize_datafile(:loc,:sz,:status)" );
			stmt.setString( 1, path );
			stmt.setInt( 2, size );
			// Parameter 3 carries the status code; 0 is success.
			stmt.registerOutParameter( 3, Types.NUMERIC );
			stmt.execute();
			int res = stmt.getInt(3);
			
			if( res == 0 )
				return 0;
			
			getLogger().error("Resizing a data file failed, error: "+res);
			return -1;
		}
		finally {
			if( stmt!=null ) try{ stmt.close(); }catch(SQLException e){}
		}
	}

	/**
	 * Shifts the start time of the schedules forward and back again,
	 * flagging them for a message update.
	 * 
	 * @param connection active connection.
	 * @param args CLI parameters (must be empty).
	 */
	private int recoverFullTbs( Connection connection, String[] args ) throws SQLException {
		Statement stmt = null;
	
		// Takes no arguments beyond the action word.
		if( args.length != 0 ) {
			usage();
			return -1;
		}
		try {
			stmt = connection.createStatement();
			// The two updates are committed separately, so each row is changed twice: for example
			// start_time 10 becomes 11, then 10 again. The net start_time is unchanged, but
			// needs_msg_update is left at 'Y' for every row whose period is not 'I' or 'O'.
			stmt.executeUpdate("UPDATE schedule SET start_time = start_time+1, "+
						   		"needs_msg_update='Y'"+
						   		"WHERE period NOT IN ('I', 'O')" );
			connection.commit();
			stmt.executeUpdate("UPDATE schedule SET start_time = start_time-1, "+
			               		"needs_msg_update='Y'"+
			               		"WHERE period NOT IN ('I', 'O')" );
			connection.commit();
		}
		finally {
			if( stmt!=null ) try{ stmt.close(); }catch(SQLException e){}
		}
		
			return 0;
	}

	
	
	/**
	 * Show file-based statistics.
	 * 
	 * @param connection active connection.
	 * @param args CLI parameters (must be empty).
	 */
	private int fileStats( Connection connection, String[] args )
		throws SQLException
	{
		if( args.length != 0 ) {
			usage();
			return -1;
		}
		
		// Lists one row per data file. The (+) outer join keeps files that have no free-space
		// rows, counting their free bytes as 0. free% is free bytes over file bytes; for example,
		// a 100 MB file with 25 MB free shows size 100 and free% 25.
		show( connection,
				"select "+
				"rpad(lower(b.tablespace_name),24) as \"tablespace              \", "+
				"b.file_id as id, "+
				"round(b.bytes/1024/1024,2) as \"size\", "+
				"round((sum(nvl(a.bytes,0))/(b.bytes))*100,2) as \"free%\", "+
				"b.file_name "+
				" from sys.dba_free_space a, sys.dba_data_files b "+
				"   where a.file_id(+) = b.file_id "+
				"   group by b.tablespace_name, b.file_id, b.bytes, b.file_name "+
				"   order by b.tablespace_name ",
				System.out
				);
		
		// Lists one row per tablespace. The "over" column shows '<**>' unless free% is strictly
		// above 10: 8% free gives '<**>', and exactly 10% also gives '<**>' because sign(0) is not
		// 1.
		show( connection,
				"select rpad(lower(ts.tablespace_name),24) as \"tablespace              \", "+
				"round(ts.ts_size/ (1024*1024),2) as total, "+
				"decode(sign((free.ts_free/ts.ts_size)*100 - 10), 1,'-','<**>') as over, "+
				"round((free.ts_free/ts.ts_size)*100,2) as \"free%\", "+
				"round(free.ts_free/(1024*1024),2) as free, "+
				"round((ts.ts_size - free.ts_free)/(1024*1024),2) as used "+
				"  from    (select tablespace_name, sum(bytes) ts_size "+
				"       from sys.dba_data_files "+
				"       group by tablespace_name "+
				"  ) ts, "+
				"  (select df.tablespace_name, sum(nvl(fs.bytes, 0)) ts_free "+
				"       from sys.dba_free_space fs, sys.dba_data_files df "+
				"       where fs.file_id (+)= df.file_id "+
				"       group by df.tablespace_name "+
				"  )free where ts.tablespace_name = free.tablespace_name order by ts.tablespace_name",
				System.out
				);						

		return 0;
	}

	/**
	 * Parse command line parameters.
	 * 
	 * @TODO use *real* CLI parsing
	 */
	protected int run( String[] args ) {
		int returnCode = 0;
		
		if( args.length<1 ) {
			usage();
			return -1;
		}
		
		String conf;
		// The prefix is taken only when at least three arguments exist, so "-dbconf name" alone
		// falls through and then fails as an unknown action.
		if( args.length>2 && 
			args[0].equals( OP_DBCONF ) ) {
			conf = args[1];
			args=shiftArgs( args, 2 );
		}
		else {
			conf = "vtdb";
		}
		
		if( args.length<1 ) {
			usage();
			return -1;
		}
				
		// Every matching branch overwrites this default, and any unknown word exits through usage.
		int action = ACTION_STATS;
		if( args[0].equals( OP_STATS ) ) 
			action = ACTION_STATS;
		else if( args[0].equals( OP_ADD_FILE ) ) 
			action = ACTION_ADD_FILE;
		else if ( args[0].equals( OP_MODIFY_FILE ) ) 
			action = ACTION_MODIFY_FILE;
		else if ( args[0].equals( OP_RECOVER_FULL_TBS ) ) 
			action = ACTION_RECOVER_FULL_TBS;
		else {
			usage();
			return -1;
		}
		// Handlers receive only their own parameters, without the action word.
		args = shiftArgs( args, 1 );
		
		Connection conn = null;
		DbmsOutput dbmsOutput = null;
		try {
			conn = getConnectionFromConfiguration( conf );
			dbmsOutput = new DbmsOutput( conn );
			// Server output capture is enabled before any handler runs, so messages from the
			// called procedures can be printed afterwards.
			dbmsOutput.enable( 100000 );
			try {
				switch( action ) {
					case ACTION_STATS: 			returnCode=fileStats( conn, args ); break;
					case ACTION_ADD_FILE: 		returnCode=addFile( conn, args ); break;
					case ACTION_MODIFY_FILE: 	returnCode=modifyFile( conn, args ); break;
					case ACTION_RECOVER_FULL_TBS: 	returnCode=recoverFullTbs( conn, args ); break;
				}
			}
			finally {
				// This is in finally so captured server messages are printed even when the handler
				// throws.
				dbmsOutput.show( System.out );	
			}
			// The commit also happens when a handler returned -1 after doing work.
			conn.commit();			
		}
		catch(Exception e) {
			// Any failure, including failure to connect, is reduced to its message and -1, and
			// returnCode is discarded.
			getLogger().error( e.getMessage() );
			return -1;
		}
		finally {
			// DbmsOutput is closed before its connection.
			if( dbmsOutput!=null ) dbmsOutput.close();
			if( conn!=null ) try{ conn.close(); }catch(SQLException e){}
		}
		
		return returnCode;
	}

}
