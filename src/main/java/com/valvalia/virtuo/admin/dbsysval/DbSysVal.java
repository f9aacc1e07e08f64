package com.valvalia.virtuo.admin.dbsysval;

import com.valvalia.virtuo.admin.dbutil.DbmsOutput;
import com.valvalia.virtuo.admin.spi.Tool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This tools allows the DBA to dump/edit the <code>SYSTEM_VALUES</code>
 * table.
 */
public class DbSysVal extends Tool {
	/**
	 * Internal action codes, used only in the switch in run.
	 */
	private static final int ACTION_VARIABLES = 0;
	private static final int ACTION_VALUES = 1;
	private static final int ACTION_DELETE = 2;
	private static final int ACTION_UPDATE = 3;
	private static final int ACTION_ADD = 4;
	private static final int ACTION_LIST = 5;
	
	public static final String OP_DBCONF 	= "-dbconf";
	public static final String OP_LIST 	    = "-list";
	public static final String OP_VARIABLES = "-variables";
	public static final String OP_VALUES    = "-values";
	public static final String OP_DELETE	= "-delete";
	public static final String OP_UPDATE	= "-update";
	/**
	 * -multi and -force are modifiers of -add and are recognised only as its first parameter.
	 */
	public static final String OP_MULTI     = "-multi";
	public static final String OP_ADD		= "-add";
	public static final String OP_FORCE     = "-force";

	
	/**
	 * Show usage for this tool.
	 */
	protected void usage() {
		getLogger().error(
				"USAGE: dbsysval_admin [-dbconf conf_name] parameters\n" +
				"    - Dump variable content: "+OP_LIST+"\n"+
				"    - List system variables: "+OP_VARIABLES+"\n" + 
				"    - List system values: "+OP_VALUES+" variable\n" +
				"    - Add new system variable: "+OP_ADD+" [-multi|-force] variable value\n" +
				"            "+OP_MULTI+" to add multiple values (incompatible with update)\n" +
				"            "+OP_FORCE+" to delete/add a variable\n" +				
				"    - Delete system variable: "+OP_DELETE+" variable\n" +
				"    - Delete system value: "+OP_DELETE+" variable value\n" +				
				"    - Update system variable: "+OP_UPDATE+" variable value\n"
				);
	}

	/**
	 * Main method
	 * @param args command line parameters
	 * @throws Exception in case of error
	 */
	public static void main( String[] args ) throws Exception {
		// The exit status is run's result: 0 on success, -1 on usage or database errors.
		System.exit( new DbSysVal().run( args ) );
	}
	
	/**
	 * List system variables.
	 * 
	 * <code>{ call :r := wm_sysval.getsystemvariables }</code>
	 * 
	 * @param connection active connection.
	 * @param args CLI parameters (tool-s parameters).
	 */
	private int listVariables( Connection connection, String[] args )
		throws SQLException
	{
		CallableStatement stmt = null;
		ResultSet rs = null;
		
		if( args.length != 0 ) {
			usage();
			return -1;
		}
		
		try {
			// The function result is bound as parameter 1 and read back as a cursor, and the first
			// column of each row is printed.
			stmt = connection.prepareCall( "{ call ? := wm_sysval.getsystemvariables() }" );
			// -10: Oracle cursor type
			stmt.registerOutParameter( 1, -10 );
			
			stmt.execute();
			
			rs = (ResultSet)stmt.getObject(1);
			while( rs.next() ) {
				System.out.println( rs.getString(1) );
			}
		}
		finally {
			if( rs!=null ) try{ rs.close(); }catch(SQLException e){}
			if( stmt!=null ) try{ stmt.close(); }catch(SQLException e){}
		}
		
		return 0;
	}

	/**
	 * List system values.
	 * 
	 * <code>{ call :r := wm_sysval.getsystemvalues( :variable ) }</code>
	 * 
	 * @param connection active connection.
	 * @param args CLI parameters (tool-s parameters).
	 */
	private int listValues( Connection connection, String[] args )
		throws SQLException
	{
		CallableStatement stmt = null;
		ResultSet rs = null;
		
		if( args.length != 1 ) {
			usage();
			return -1;
		}
		
		String variable = args[0]; 
		
		try {
			stmt = connection.prepareCall( "{ call ? := wm_sysval.getsystemvalues(?) }" );
			// -10: Oracle cursor type
			stmt.registerOutParameter( 1, -10 );
			// Index 1 is taken by the function result, so the variable binds at index 2.
			stmt.setString( 2, variable );
			
			stmt.execute();
			
			rs = (ResultSet)stmt.getObject(1);
			while( rs.next() ) {
				System.out.println( rs.getString(1) );
			}
		}
		finally {
			if( rs!=null ) try{ rs.close(); }catch(SQLException e){}
			if( stmt!=null ) try{ stmt.close(); }catch(SQLException e){}
		}
		
		return 0;
	}
	
	/**
	 * Delete system variable.
	 * 
	 * <code>{ call wm_sysval.deletesysval( :variable ) }</code>
	 * 
	 * @param connection active connection.
	 * @param args CLI parameters (tool-s parameters).
	 */
	private int deleteVariable( Connection connection, String[] args )
		throws SQLException
	{
		CallableStatement stmt = null;
		String value = null;
		
		// One parameter removes the whole variable. Two parameters remove only the given value and
		// keep the variable.
		if( args.length != 1 && args.length !=2 ) {
			usage();
			return -1;
		}
		
		String variable = args[0];
		if( args.length==2 )  value=args[1];
		
		try {
			if( args.length == 2 ) {
				getLogger().info( "Deleting system value..." );
				stmt = connection.prepareCall( "{ call wm_sysval.removesystemvalue(?,?) }" );
				stmt.setString(1,variable);
				stmt.setString(2,value);
			}
			else {
				getLogger().info( "Deleting system variable..." );
				stmt = connection.prepareCall( "{ call wm_sysval.deletesysval(?) }" );
				stmt.setString(1,variable);
			}
			stmt.execute();
		}
		finally {
			if( stmt!=null ) try{ stmt.close(); }catch(SQLException e){}
		}
		
		return 0;
	}

	/**
	 * List system values.
	 * 
	 * <code>select name, value from wm_system_values_v order by name</code>
	 * 
	 * @param connection active connection.
	 */
	private int list( Connection connection )
		throws SQLException
	{
		// Extra arguments after -list are not checked; rows are printed ordered by name.
		show( connection,
			  "select name, value from wm_system_values_v order by name",
			  System.out,
			  false,
			  "="
			);
		return 0;
	}
	
	/**
	 * Add value to system variable.
	 * 
	 * <code>{ call wm_sysval.newsysval( :variable, :value ) }</code>
	 * <code>{ call wm_sysval.addsystemvalue( :variable, :value ) }</code>
	 * <code>{ call wm_sysval.forcesysval( :variable, :value ) }</code>

	 * if MULTI ->wm_sysval.addsystemvalue
	 * 
	 * 
	 * @param connection active connection.
	 * @param args CLI parameters (tool-s parameters).
	 */
	private int addVariable( Connection connection, String[] args )
	throws SQLException
	{
	CallableStatement stmt = null;
	
	String stmtcall;
	String variable;
	String value;
	if( args.length != 2 && args.length != 3) {
		usage();
		return -1;
	}
	
	// With three parameters, the first must be -multi or -force. For example, "-add -multi colour
	// red" calls addsystemvalue("colour", "red"), while "-add colour red" calls newsysval.
	if (args.length == 3) {
		// multiple values or a force 
		if (args[0].equals( OP_MULTI )) {
			stmtcall = "{ call wm_sysval.addsystemvalue(?,?) }";
		}
		else if (args[0].equals( OP_FORCE)){
			stmtcall = "{ call wm_sysval.forcesysval(?,?) }";		
		}
		else {
			usage();
			return -1;
		}
		variable = args[1];
		value = args[2]; 
		getLogger().info( "Adding system value..." );
	}
	else {
		// NewSysVal
		variable = args[0];
		value = args[1]; 
		stmtcall = "{ call wm_sysval.newsysval(?,?) }";		
		getLogger().info( "Adding system variable..." );
	}	

	try {
		stmt = connection.prepareCall( stmtcall );
		stmt.setString( 1, variable );
		stmt.setString( 2, value );
		// A failure in the procedure surfaces as an SQLException handled in run; there is no
		// status parameter to check.
		stmt.execute();
	}
	finally {
		if( stmt!=null ) try{ stmt.close(); }catch(SQLException e){}
	}

	// If no error, we assume success
	// print all values of variable
	return listValues( connection, new String[]{variable} );
	
}
	
	/**
	 * Update system variable.
	 * 
	 * <code>{ call wm_sysval.updatesysval( :variable, :value ) }</code>
	 * 
	 * @param connection active connection.
	 * @param args CLI parameters (tool-s parameters).
	 */
	private int updateVariable( Connection connection, String[] args )
		throws SQLException
	{
		CallableStatement stmt = null;
		
		if( args.length != 2 ) {
			usage();
			return -1;
		}
		
		String variable = args[0];
		String value = args[1];
		
		getLogger().info( "Updating system value..." );
		try {
			stmt = connection.prepareCall( "{ call wm_sysval.updatesysval(?,?) }" );
			stmt.setString(1,variable);
			stmt.setString(2,value);
			stmt.execute();
		}
		finally {
			if( stmt!=null ) try{ stmt.close(); }catch(SQLException e){}
		}
		
		// The same echo as after -add, so the caller sees the stored values once the update has
		// run.
		return listValues( connection, new String[]{args[0]} );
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
		// -dbconf is honoured only when something follows its value. Otherwise the default
		// configuration "vtdb" is used, and "-dbconf" is then rejected as an unknown operation.
		if( args.length>2 && args[0].equals( OP_DBCONF ) ) {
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
		
		
		int action = ACTION_VARIABLES;
		if( args[0].equals( OP_VARIABLES ) ) {
			action = ACTION_VARIABLES;
		}
		else if( args[0].equals( OP_VALUES ) ) {
			action = ACTION_VALUES;
		}
		else if ( args[0].equals( OP_ADD ) ) {
			action = ACTION_ADD;
		}
		else if ( args[0].equals( OP_DELETE ) ) {
			action = ACTION_DELETE;
		}
		else if ( args[0].equals( OP_UPDATE ) ) {
			action = ACTION_UPDATE;
		}
		else if ( args[0].equals( OP_LIST ) ) {
			action = ACTION_LIST;
		}
		else {
			usage();
			return -1;
		}
		// After this shift, args holds only the parameters of the chosen operation.
		args = shiftArgs( args, 1 );
		
		Connection conn = null;
		DbmsOutput dbmsOutput = null;
		try {
			conn = getConnectionFromConfiguration( conf );
			dbmsOutput = new DbmsOutput( conn );
			dbmsOutput.enable( 100000 );
			try {
				switch( action ) {
					case ACTION_VARIABLES:	returnCode=listVariables( conn, args ); break;
					case ACTION_VALUES:	returnCode=listValues( conn, args ); break;
					case ACTION_DELETE:		returnCode=deleteVariable( conn, args ); break;
					case ACTION_UPDATE:		returnCode=updateVariable( conn, args ); break;
					case ACTION_ADD:		returnCode=addVariable( conn, args ); break;
					case ACTION_LIST:		returnCode=list(conn);break;
				}
			}
			finally {
				// Server output is shown even when the operation throws.
				dbmsOutput.show( System.out );
			}
			// Not reached after an exception. A -1 return from a usage error still commits, but
			// nothing has been executed by then.
			conn.commit();			
		}
		catch(Exception e) {
			getLogger().error( e.getMessage() );
			return -1;
		}
		finally {
			if( dbmsOutput!=null ) dbmsOutput.close();
			if( conn!=null ) try{ conn.close(); }catch(SQLException e){}
		}
		
		return returnCode;
	}

}
