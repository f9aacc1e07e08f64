/*
 * Command-line administration of an Oracle schema over JDBC. run reads an optional configuration
 * name and one action flag, opens a connection from that configuration, creates and enables a
 * DbmsOutput on it, and dispatches to one of four private actions. The actions print an
 * entity/context report, print object counts and invalid objects, recompile the user's schema, or
 * compute statistics for tables matching a name filter. Each action receives the arguments left
 * after the flag and returns -1 after usage() when their count is wrong. After the action, run
 * shows the buffered output, commits, and returns the code that main passes to System.exit.
 */
package com.valvalia.virtuo.admin.schema;

import com.valvalia.virtuo.admin.dbutil.DbmsOutput;
import com.valvalia.virtuo.admin.spi.Tool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SchemaTool extends Tool {

    /**
     * Action codes used only to pick the branch in run's switch.
     */
    private static final int ACTION_CHECKMODEL 	= 0;
    private static final int ACTION_CHECKSCHEMA = 1;
    private static final int ACTION_COMPILE	 	= 2;
    private static final int ACTION_ANALYZE	 	= 3;
	
    /**
     * Flags are matched by exact, case-sensitive comparison in run, and -dbconf is recognised only
     * as the first argument.
     */
    public static final String OP_CHECKMODEL  = "-checkmodel";
    public static final String OP_DBCONF      = "-dbconf";
    public static final String OP_CHECKSCHEMA = "-checkschema";
    public static final String OP_ANALYZE     = "-analyze";
    public static final String OP_COMPILE     = "-compile";
	
	
    /**
     * Lists each entity with a parent in a context whose context_use is 'R', padded to fixed
     * widths by RPAD. The (+) outer join keeps entities that have no 'rg_reap' dictionary name,
     * and DECODE then reports 'N' for them and 'Y' otherwise; rows are ordered by context name,
     * then parent id.
     */
    private static String CHECK_MODEL_SQL = "SELECT RPAD(ch.entity_name, 30) entity_name, RPAD(p.entity_name, 20) parent_entity_name, \t\tRPAD(e.context_name, 40) Entity_Context, DECODE(d.name, NULL, 'N', 'Y') can_report\n" +
		"FROM (SELECT e.entity_id, e.parent_entity_id, c.context_name\n" +
	    "      FROM wmn_entity_context e, wmn_context c\n" +
        "      WHERE c.context_id = e.context_id AND c.context_use = 'R' AND e.parent_entity_id IS NOT NULL ) e,\n" +
		"wmn_entity ch, wmn_entity p, wmd_dict_name d\n"+
        "WHERE p.entity_id = e.parent_entity_id\n"+
		"\tAND ch.entity_id = e.entity_id\n"+
		"\tAND ch.entity_id = d.entity_id (+)\n"+
		"\tAND d.name(+) = 'rg_reap'\n" +
		"ORDER BY e.context_name ASC, e.parent_entity_id ASC";			

    protected void usage() {
        getLogger().error(
            "USAGE: schema_admin [" + OP_DBCONF + " conf_name] parameters\n" +
            "    - Check Schema validity: " + OP_CHECKSCHEMA + "\n" +
            "    - Compile schema: " + OP_COMPILE + "\n" +
            "    - Analyze schema: " + OP_ANALYZE + "\n" +
            "    - Check Provisioned entities: " + OP_CHECKMODEL + "\n"
        );
    }

    /**
     * The exit status is run's result, so usage errors and failures exit with -1, and a compile
     * that leaves invalid objects exits with their count.
     */
    public static void main(String[] args) throws Exception {
        System.exit(new SchemaTool().run(args));
    }	
    

    /**
     * Accepts no extra arguments and prints through Tool.show, which writes a header row and
     * tab-separated values to standard output.
     */
    private int checkModel( Connection connection, String[] args ) throws SQLException {
        if ( args.length != 0 ) {
            usage();
            return -1;
        }				
		System.out.println("- Entity Summary:");
        show(connection, CHECK_MODEL_SQL);
		return 0;	
	}
    

    private int compileSchema( Connection connection, String[] args ) throws SQLException {
        String sql = null;
        if ( args.length != 0 ) {
            usage();
            return -1;
        }				
        CallableStatement stmt = null;
        // The block compiles the current user's schema, then retries each still-invalid view on
        // its own and ignores its errors. It then lists every object that remains invalid through
        // dbms_output and stores their count in the :rc bind.
        sql = 
        	"declare\n" +  
            "            c number;\n" +  
            "            u varchar(128);\n" +  
            "        begin\n" +  
            "            select user into u from dual;\n" +  
            "            dbms_output.put_line('Recompiling schema '|| user);\n" +  
            "            dbms_utility.compile_schema(u);\n" +  
            "            for i in (select object_name from  user_objects where status='INVALID' and object_type='VIEW')\n" +  
            "            loop\n" +  
            "                 begin\n" +  
            "                 execute immediate 'alter view ' || i.object_name || ' compile';\n" +  
            "                 exception when others then\n" +  
            "                     null;\n" +  
            "                 end;\n" +  
            "            end loop;\n" +  
            "            select count(*) into c from user_objects where status='INVALID';\n" +  
            "            if c != 0 then\n" +  
            "                for i in (select object_name, object_type from user_objects where status='INVALID')\n" +  
            "                loop\n" +  
            "                    dbms_output.put_line(i.object_name || '(' || i.object_type || ') is invalid');\n" +  
            "                end loop;\n" +  
            "            else\n" +  
            "                 dbms_output.put_line('Schema recompiled ok.');\n" +  
            "            end if;\n" +  
            "            :rc:=c;\n" +  
            "        end;\n";
        int rc = 0;				
        try {
            stmt = connection.prepareCall( sql );
            // :rc is the only placeholder in the block, so it is parameter 1.
            stmt.registerOutParameter( 1, Types.NUMERIC );
            stmt.execute();
            // rc is the number of objects left invalid, e.g. 3 invalid objects make run return 3;
            // the dbms_output messages are printed later by run.
            rc = stmt.getInt(1);
        }
        finally {
            if ( stmt != null ) {
                try { stmt.close(); }
                catch ( SQLException e ) {}
            }
        }
        return rc;
    }
    

    private int analyzeSchema( Connection connection, DbmsOutput dbmsOutput, String[] args ) throws SQLException {
        String pattern = null;
        if ( args.length != 1 ) {
            usage();
            return -1;
        }
        pattern = args[0];
		// Normalises the filter, e.g. " emp_% " becomes "EMP_%".
		pattern = pattern.trim().toUpperCase();
		// prevent SQL injections
		for (int i=0; i<pattern.length(); i++) {
			// Only letters, digits, '%' and '_' pass. Characters with no uppercase form stay
			// non-uppercase after toUpperCase, so a filter like "A$%" is rejected at '$'.
			if (!Character.isUpperCase(pattern.charAt(i)) &&
                !Character.isDigit(pattern.charAt(i)) &&
                pattern.charAt(i)!='%' && pattern.charAt(i)!='_') {
				getLogger().error("Invalid table name filter (" + pattern.charAt(i) + ")");
				usage();
				return -1;				
			}
		}
		
        PreparedStatement queryStmt = null;
        // Table names are collected and the query closed before any analyze runs, so no result set
        // is open while the statements execute.
        List tableList = new ArrayList();
        ResultSet rs = null;
        try {
            queryStmt =
				connection.prepareStatement( 
						"select table_name from user_tables where table_name like :pattern and num_rows > 0" );
            queryStmt.setString( 1, pattern );
            rs = queryStmt.executeQuery();
            while ( rs.next() ) {
                 String table = rs.getString(1);
                 if ( table != null ) {
                     tableList.add( table );
                 }
            }
        }
        finally {
            if ( rs != null ) {
                try { rs.close(); }
                catch ( SQLException e ) {}
            }
            if ( queryStmt != null ) {
                try { queryStmt.close(); }
                catch ( SQLException e ) {}
            }
        }        
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            Iterator iter = tableList.iterator();
            while ( iter.hasNext() ) {
                String table = (String)iter.next();
				getLogger().info("Analyzing " + table + " ...");
                // The table names come from user_tables rather than from the command line, and one
                // Statement is reused for every table.
                stmt.execute( "analyze table " + table + " compute statistics" );
				// Server output is printed after each table, so any messages appear next to that
				// table's log line.
				dbmsOutput.show( System.out );
            }
        }
        finally {
            if ( stmt != null ) {
                try { stmt.close(); }
                catch ( SQLException e ) {}
            }
        }        
        return 0;
    }
    

    /**
     * Accepts no extra arguments and prints two reports: object counts per type, then invalid
     * objects sorted by type.
     */
    private int checkSchema( Connection connection, String[] args ) throws SQLException {
        String sql = null;
        if ( args.length != 0 ) {
            usage();
            return -1;
        }
		System.out.println("- Object Summary:");
        sql = "select rpad(object_type,16) \"type            \", count(object_type) \"count\" " +
        		"from user_objects group by object_type";
        show(connection, sql);
        System.out.println("- Invalid Objects:");
        sql = "select rpad(object_type,16) \"type            \", object_name \"name\" " +
			  "from user_objects where status='INVALID' order by object_type";
        show(connection, sql);
		return 0;
	}
    

    protected int run( String[] args ) {
        int rc = 0;
        if (args.length < 1) {
            usage();
            return -1;
        }
		String conf = null;
        
		// check if (optional) db conf is specified
		if (args.length > 2 && args[0].equals(OP_DBCONF)) {
			conf = args[1];
			args = shiftArgs(args, 2);
		} else
			conf = "vtdb";
		
        if (args.length < 1) {
            usage();
            return -1;
        }
        
        // act according to param
        int action = ACTION_CHECKMODEL;
		if (args[0].equals(OP_CHECKMODEL)) 
			action = ACTION_CHECKMODEL;
		else if (args[0].equals(OP_CHECKSCHEMA)) 
			action = ACTION_CHECKSCHEMA;
		else if (args[0].equals(OP_COMPILE)) 
			action = ACTION_COMPILE;
		else if (args[0].equals(OP_ANALYZE))
			action = ACTION_ANALYZE;
		else {
			usage();
			return -1;
		}
		// The action receives only its own arguments, e.g. ["-analyze","EMP%"] becomes ["EMP%"].
		args = shiftArgs(args, 1);

		// open connection
		Connection conn = null;
        DbmsOutput dbmsOutput = null;
		try {
			conn = getConnectionFromConfiguration( conf );
			dbmsOutput = new DbmsOutput( conn );
			// Passes 1000000 to enable before any action runs, so output written by the compile
			// block can be shown afterwards.
			dbmsOutput.enable( 1000000 );
            try {
				switch (action) {
					case ACTION_CHECKMODEL: rc = checkModel(conn, args);
						break;
					case ACTION_CHECKSCHEMA: rc = checkSchema(conn, args);
						break;
					case ACTION_COMPILE: rc = compileSchema(conn, args);
						break;
					case ACTION_ANALYZE:  rc = analyzeSchema(conn, dbmsOutput, args);
						break;
					}
            }
            finally {
                // Runs in finally, so buffered server output is printed even when the action
                // throws.
                dbmsOutput.show( System.out );
            }
            // Reached whenever the action returns, including with -1 from a usage error; an
            // exception skips the commit.
            conn.commit();
        }
        catch(RuntimeException e) {
            getLogger().error(e.getMessage());
			return -1;
		}
		catch(Exception e) {
            getLogger().error(e.getMessage());
			return -1;
		} 
		finally {
            // The DbmsOutput is closed before the connection it was created on.
            if ( dbmsOutput != null ) {
                dbmsOutput.close();
            }
			if (conn != null) try {conn.close();} catch (SQLException e) {}
			

		}
		
		return rc;
	}	
	
}
