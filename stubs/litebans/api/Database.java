// Stand-in for LiteBans' API (not served by Maven Central), over a real H2 database, LiteBans' own
// default storage. Only the table and the calls that BanDialog uses.
package litebans.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * LiteBans' database; {bans} in a query stands for the table of bans.
 */
public final class Database {
    private static volatile Database instance;
    private final Connection connection;

    private Database(Connection connection) {
        this.connection = connection;
    }

    /**
     * Null while LiteBans is not started.
     */
    public static Database get() {
        return instance;
    }

    public static void start(String jdbcUrl) throws SQLException {
        Connection connection = DriverManager.getConnection(jdbcUrl);
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS litebans_bans (id BIGINT AUTO_INCREMENT PRIMARY KEY, "
                    + "uuid VARCHAR(36), ip VARCHAR(45), reason VARCHAR(2048), banned_by_name VARCHAR(128), "
                    + "time BIGINT NOT NULL, until BIGINT NOT NULL, active INT NOT NULL DEFAULT 1)");
        }
        instance = new Database(connection);
    }

    public static void stop() throws SQLException {
        Database database = instance;
        instance = null;
        if (database != null) {
            database.connection.close();
        }
    }

    /**
     * Only {bans} is replaced, with a fixed name; LiteBans also replaces {mutes} and its other
     * table names.
     */
    public PreparedStatement prepareStatement(String query) throws SQLException {
        return connection.prepareStatement(query.replace("{bans}", "litebans_bans"));
    }
}
