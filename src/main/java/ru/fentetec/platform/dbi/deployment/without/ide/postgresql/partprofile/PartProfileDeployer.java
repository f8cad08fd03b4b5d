/*
 * Holds partition profiles read from archive entries, one per class id, and applies a class's
 * profile to its table model. Applying a profile sets the partitioning clause, records each
 * partition's bounds, and makes the partition column part of a primary key. fillPartProfile must
 * run before saveInfoPartitions. The constructor ignores its pck map.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.partprofile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.DBITbpException;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.pck.PckObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.ArchiveXml;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.IFileWorker;

/**
 * Partition profiles of the archive, in entries ending with "partitions.xml":
 * {@code <profile class="ACC" type="RANGE" column="C_DATE"><partition name="Z#ACC_2024">FOR VALUES FROM ('2024-01-01') TO ('2025-01-01')</partition></profile>}.
 * The pck decides on the partitions through PckFilter (CreateTablePartitionsChange).
 */
public class PartProfileDeployer {

    /**
     * Keyed by the class attribute; a later profile for the same class replaces the earlier one.
     */
    private final Map<String, Element> profiles = new HashMap<>();

    public PartProfileDeployer(Map<String, PckObject> infoFromPck) {
    }

    public void fillPartProfile(IFileWorker fileWorker) {
        // Cleared first so profiles of an earlier archive do not carry over.
        profiles.clear();
        ArchiveXml.elements(fileWorker, "partitions.xml", "profile").forEach(p -> profiles.put(p.getAttribute("class"), p));
    }

    /**
     * Partitions the class's table by its profile; the partition column joins the primary key, as
     * PostgreSQL requires of a partitioned table.
     */
    public void saveInfoPartitions(HibernateClass hibernateClass, Table table, List<DBIElementException> errors) {
        Element profile = profiles.get(hibernateClass.getClassId());
        // A class without a profile leaves its table unpartitioned.
        if (profile == null) {
            return;
        }
        // With false as the second argument the column lookup ignores case.
        Column column = table.findColumn(profile.getAttribute("column"), false);
        if (column == null) {
            // The table is reported and left unpartitioned, and nothing further from the profile
            // is applied.
            errors.add(new DBITbpException(String.format(Messages.getString("PartitionColumnNotFound"),
                    profile.getAttribute("column"), table.getName()), table.getName(), true));
            return;
        }
        // The column joins the key only when the table has one; a table without a primary key
        // stays without.
        if (table.getPrimaryKeyColumns().length > 0) {
            column.setPrimaryKey(true);
            column.setRequired(true);
        }
        // Type "range" with column C_DATE gives "RANGE (C_DATE)".
        table.setPartitionBy(String.format("%s (%s)", profile.getAttribute("type").toUpperCase(), column.getName()));
        NodeList partitions = profile.getElementsByTagName("partition");
        for (int i = 0; i < partitions.getLength(); i++) {
            Element partition = (Element) partitions.item(i);
            // Each partition name maps to its trimmed bound text, e.g. "FOR VALUES FROM
            // ('2024-01-01') TO ('2025-01-01')".
            table.getPartitions().put(partition.getAttribute("name"), partition.getTextContent().trim());
        }
    }
}
