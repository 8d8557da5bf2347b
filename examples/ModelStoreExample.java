/*
 * Runs one SQL query through whatever JDBC driver DriverManager picks for the URL, passing
 * name=value arguments as connection properties, then prints the metadata's driver and product
 * names and each result row.
 */
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Args: url sql [name=value ...]. Connects through the model store driver, found by DriverManager,
 * and prints the driver and product names, then each row of the query.
 */
public class ModelStoreExample {

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        // Arguments from index 2 on are properties; the split limit of 2 keeps later equals signs
        // in the value, so "a=b=c" sets a to "b=c", and an argument with no equals sign fails on
        // pair[1].
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            properties.setProperty(pair[0], pair[1]);
        }
        try (Connection connection = DriverManager.getConnection(args[0], properties);
                Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery(args[1])) {
            DatabaseMetaData metaData = connection.getMetaData();
            System.out.println("Driver: " + metaData.getDriverName());
            System.out.println("Database: " + metaData.getDatabaseProductName());
            int columns = rows.getMetaData().getColumnCount();
            while (rows.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= columns; i++) {
                    // JDBC columns start at 1; the separator goes only before the second and later
                    // values, giving "a | b".
                    row.append(i > 1 ? " | " : "").append(rows.getString(i));
                }
                System.out.println(row);
            }
        }
    }
}
