/*
 * Loads a WordPress user's attributes into this account map over JDBC, using the provider's
 * connection and its table.prefix. The constructor records only user_login; load then reads the
 * users row for the given login and either copies every column or, for each requested attribute,
 * takes the column value or looks up a usermeta row by the user's ID and that meta_key. Attributes
 * found in neither place are left unset. A missing user gives code 1 and an SQLException gives
 * code 0.
 */
package ralroto.examples;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

import ralroto.security.Account;
import ralroto.security.SecurityProviderException;
import ralroto.util.LogStream;

/**
 * A WordPress user. Attributes named like a column of the users table are read from that table,
 * any other from the usermeta rows with that meta_key.
 */
public class WordPressAccount extends Account
{
    /**
     * Supplies the table.prefix property and the SQL connection that load uses.
     */
    WordPressSecurityProvider provider;

    LogStream log = LogStream.getInstance();

    public WordPressAccount( WordPressSecurityProvider provider, String user_login )
            throws SecurityProviderException {
        this.provider = provider;
        // Stored as an ordinary map entry, so it sits beside the attributes that load adds later.
        setProperty( "user_login", user_login );
    }

    /**
     * With attrs null all the columns of the users table are loaded. Values are read as strings.
     */
    void load( String acctname, String[] attrs )
            throws SecurityProviderException {
        // Throws code 0 if table.prefix is not set; a prefix "wp_" gives the tables wp_users and
        // wp_usermeta.
        String prefix = (String)provider.getProperty( "table.prefix" );
        // The connection stays open after load; only the two statements are closed in the finally
        // block.
        Connection conn = provider.getSqlConnection();
        PreparedStatement ps = null;
        PreparedStatement ms = null;

        if( log.level >= 4 ) {
            log.println( "WordPressAccount: load: " + acctname );
        }

        try {
            ps = conn.prepareStatement( "SELECT * FROM " + prefix + "users WHERE user_login = ?" );
            ps.setString( 1, acctname );
            ResultSet rs = ps.executeQuery();
            // Only the first matching row is read, and no row means code 1.
            if( !rs.next() ) {
                throw new SecurityProviderException( 1, "No such user: " + acctname );
            }

            ResultSetMetaData md = rs.getMetaData();
            HashMap columns = new HashMap();
            // JDBC columns are 1-based; every value is read with getString, so a numeric ID is
            // stored as a string such as "1".
            for( int i = 1; i <= md.getColumnCount(); i++ ) {
                columns.put( md.getColumnLabel( i ), rs.getString( i ));
            }

            // With no attribute list all columns are copied and usermeta is never queried.
            if( attrs == null ) {
                putAll( columns );
                return;
            }

            ms = conn.prepareStatement( "SELECT meta_value FROM " + prefix +
                    "usermeta WHERE user_id = ? AND meta_key = ?" );
            // The user_id parameter is bound once from the ID column and stays set while only
            // meta_key is rebound in the loop.
            ms.setString( 1, (String)columns.get( "ID" ));

            for( int i = 0; i < attrs.length; i++ ) {
                // A column name wins over a usermeta key of the same name: attrs {"user_email",
                // "nickname"} takes user_email from the row and queries usermeta only for
                // nickname.
                if( columns.containsKey( attrs[i] )) {
                    put( attrs[i], columns.get( attrs[i] ));
                } else {
                    ms.setString( 2, attrs[i] );
                    rs = ms.executeQuery();
                    // Only the first meta row is used; with none the attribute stays unset.
                    if( rs.next() ) {
                        put( attrs[i], rs.getString( 1 ));
                    }
                    rs.close();
                }
            }
        } catch( SQLException se ) {
            throw new SecurityProviderException( 0, "Failed to load account: " + acctname, se );
        } finally {
            // Close errors are ignored so they do not replace the result or an exception already
            // thrown.
            try {
                if( ps != null ) ps.close();
                if( ms != null ) ms.close();
            } catch( SQLException se ) {
            }
        }
    }
}
