// Stand-in for the till that prints bills: prints each LISTB (bill) / LISTP (pro forma) order and clears its cod_stare.
package standin;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads all flagged orders into a list before printing, then prints each one's lines with a TOTAL
 * that counts a null amount as zero, and clears cod_stare so each order prints once.
 */
final class BillPrinter {
    static void listeaza(Connection c, PrintStream out) throws SQLException {
        List<String[]> comenzi = new ArrayList<>();
        try (PreparedStatement p = c.prepareStatement("SELECT nr_intern, nr_masa, RTRIM(cod_stare) FROM gest_comanda"
                + " WHERE RTRIM(cod_stare) IN ('LISTB', 'LISTP') ORDER BY nr_intern");
             ResultSet r = p.executeQuery()) {
            while (r.next()) comenzi.add(new String[]{r.getString(1), r.getString(2), r.getString(3)});
        }
        for (String[] com : comenzi) {
            StringBuilder b = new StringBuilder(com[2].equals("LISTB") ? "NOTA DE PLATA" : "NOTA PROFORMA")
                    .append(" - masa ").append(com[1].trim()).append(" - comanda ").append(com[0].trim()).append('\n');
            BigDecimal total = BigDecimal.ZERO;
            try (PreparedStatement p = c.prepareStatement("SELECT n.denumire, e.cantitate, e.suma FROM gest_esalon e"
                    + " LEFT JOIN gest_nomencla n ON n.cod = e.cod WHERE e.nr_intern = ? ORDER BY e.poz")) {
                p.setString(1, com[0]);
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) {
                        BigDecimal cant = r.getBigDecimal(2), suma = r.getBigDecimal(3) == null ? BigDecimal.ZERO : r.getBigDecimal(3);
                        b.append(String.format("%-30s %10s %12s%n", String.valueOf(r.getString(1)).trim(),
                                cant == null ? "" : cant.stripTrailingZeros().toPlainString(), suma.setScale(2, RoundingMode.HALF_UP)));
                        total = total.add(suma);
                    }
                }
            }
            out.print(b.append(String.format("%-30s %23s%n", "TOTAL", total.setScale(2, RoundingMode.HALF_UP))));
            try (PreparedStatement p = c.prepareStatement("UPDATE gest_comanda SET cod_stare = '' WHERE nr_intern = ?")) {
                p.setString(1, com[0]);
                p.executeUpdate();
            }
        }
    }
}
