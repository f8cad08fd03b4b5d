package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.audit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;

/**
 * Partitions of the audit journal audit_journal (created by -init, partitioned by range of
 * log_date): one a month, named audit_journal_YYYYMM.
 */
public class AuditScriptsGenerator {

    public static final String JOURNAL = "audit_journal";
    /** The current month and the ones after it that must have a partition. */
    private static final int MONTHS = 3;

    private static final String PARTITIONS = "select c.relname from pg_inherits i"
            + " join pg_class c on c.oid = i.inhrelid join pg_class p on p.oid = i.inhparent"
            + " join pg_namespace n on n.oid = p.relnamespace"
            + " where n.nspname = current_schema() and p.relname = ?";

    private static final String CREATE = "CREATE TABLE IF NOT EXISTS %s PARTITION OF " + JOURNAL
            + " FOR VALUES FROM ('%s') TO ('%s');";

    private AuditScriptsGenerator() {
    }

    /**
     * DDL of the partitions from the current month on that the journal lacks.
     */
    public static List<String> detDdlcreatePartsAud(DataSource dataSource) {
        Set<String> existing = new HashSet<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement st = connection.prepareStatement(PARTITIONS)) {
            st.setString(1, JOURNAL);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    existing.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            throw new DbiRuntimeException(e);
        }
        List<String> result = new ArrayList<>();
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        for (int i = 0; i < MONTHS; i++, month = month.plusMonths(1)) {
            String name = JOURNAL + "_" + month.format(DateTimeFormatter.ofPattern("yyyyMM"));
            if (!existing.contains(name)) {
                result.add(String.format(CREATE, name, month, month.plusMonths(1)));
            }
        }
        return result;
    }
}
