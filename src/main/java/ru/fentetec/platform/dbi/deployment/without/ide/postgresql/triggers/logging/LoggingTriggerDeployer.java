/*
 * Builds or drops the logging trigger for a class's table. For a class that is not temp and not
 * filtered out by pck data, createLoggingTrigger gathers the columns whose logging value has the
 * auto bit set. If any remain, it attaches a trigger named "LOG_Z#" plus the class id, with
 * trigger and function DDL, to table "Z#" plus the class id; otherwise it attaches a drop trigger
 * with the same name. The tables map must hold that table, or addTrigger or addDropTrigger is
 * called on null.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.logging;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.trigger.ExistingTrigger;
import org.apache.ddlutils.model.trigger.NonExistingTrigger;
import org.apache.ddlutils.model.trigger.TriggerFactory;
import org.apache.ddlutils.pck.PckObject;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers.AbstractTriggerDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;

public class LoggingTriggerDeployer extends AbstractTriggerDeployer {

    /**
     * Mask for the lowest bit of the last hex digit of a column's logging value.
     */
    public final static byte ATTR_LOGGING_AUTO = 1;

    public LoggingTriggerDeployer(Map<String, HibernateClass> classes, Map<String, PckObject> infoFromPck) {
        super(classes, infoFromPck);
    }

    public void createLoggingTrigger(HibernateClass hibernateClass, Map<String, Table> tables) {
        if (hibernateClass.isTemp()) {
            return;
        }
        if (isFilterByPck(hibernateClass)) {
            return;
        }
        List<ColumnElement> columns = accumulateLoggingColumns(hibernateClass);
        if (!columns.isEmpty()) {
            ExistingTrigger trigger = TriggerFactory.createTrigger("LOG_Z#" + hibernateClass.getClassId(),
                    LoggingTriggersGenerator.generateDDLTrigger(classes, hibernateClass.getClassId(), columns),
                    LoggingTriggersGenerator.generateDDLTriggerFunction(classes, hibernateClass.getClassId(), columns));
            Table table = tables.get("Z#" + hibernateClass.getClassId());
            table.addTrigger(trigger);
        } else {
            NonExistingTrigger dropTrigger = TriggerFactory.createDropTrigger("LOG_Z#" + hibernateClass.getClassId(),
                    LoggingTriggersGenerator.createTriggerDrop(hibernateClass.getClassId()));
            Table table = tables.get("Z#" + hibernateClass.getClassId());
            table.addDropTrigger(dropTrigger);
        }
    }

    private List<ColumnElement> accumulateLoggingColumns(HibernateClass hibernateClass) {
        List<ColumnElement> columns = new ArrayList<>();
        for (ColumnElement hibernateColumn : hibernateClass.getColumns()) {
            // Collection columns, mapped attributes and columns whose logging is null or empty are
            // never logged.
            if (DeployerUtils.ModelColumnType.COLLECTION.equals(hibernateColumn.getModelColumnType())
                    || Boolean.TRUE.equals(hibernateColumn.isMappedAttr())
                    || Strings.isNullOrEmpty(hibernateColumn.getLogging())) {
                continue;
            }
            String loggingValue = hibernateColumn.getLogging();
            // Only the last character is parsed, as a hex digit. "0B" gives 11 (binary 1011), so
            // the bit is set and the column is kept; "1A" gives 10 (1010), so the column is
            // skipped. A last character that is not a hex digit throws NumberFormatException.
            int intLoggingValue = Integer.parseUnsignedInt(loggingValue.substring(loggingValue.length() - 1), 16);
            if ((intLoggingValue & ATTR_LOGGING_AUTO) != ATTR_LOGGING_AUTO) {
                continue;
            }
            columns.add(hibernateColumn);
        }
        return columns;
    }
}
