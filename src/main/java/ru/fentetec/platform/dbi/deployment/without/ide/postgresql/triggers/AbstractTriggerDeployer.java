package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.triggers;

import java.util.Map;

import org.apache.ddlutils.pck.PckObject;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;

/**
 * Base of the deployers that write triggers. Both maps are the deployer's own, filled in place.
 * Trigger "&lt;PREFIX&gt;_Z#&lt;classId&gt;" on table "Z#&lt;classId&gt;" calls function
 * &lt;prefix&gt;_z_&lt;classid&gt;() (lower case, like the log ones).
 */
public abstract class AbstractTriggerDeployer {

    /** Classes by table name ("Z#" + class id). */
    protected final Map<String, HibernateClass> classes;
    protected final Map<String, PckObject> infoFromPck;

    protected AbstractTriggerDeployer(Map<String, HibernateClass> classes, Map<String, PckObject> infoFromPck) {
        this.classes = classes;
        this.infoFromPck = infoFromPck;
    }

    /**
     * True when the class is skipped: a PCK is given and does not hold the class.
     */
    protected boolean isFilterByPck(HibernateClass hibernateClass) {
        return !infoFromPck.isEmpty() && !infoFromPck.containsKey(hibernateClass.getClassId());
    }

    protected static String columnName(ColumnElement column) {
        return DeployerUtils.getColumnName(column.getColumn());
    }

    protected static String functionName(String prefix, String classId) {
        return prefix.toLowerCase() + "_z_" + classId.toLowerCase();
    }

    protected static String dropTrigger(String prefix, String classId) {
        return String.format("drop trigger IF EXISTS \"%s_Z#%s\" on \"Z#%s\";\ndrop function IF EXISTS %s();\n",
                prefix, classId, classId, functionName(prefix, classId));
    }

    /**
     * The function with the given plpgsql body (statements between begin and end), then the row
     * trigger that calls it; when is e.g. "before delete".
     */
    protected static String createTrigger(String prefix, String classId, String when, String body) {
        String function = functionName(prefix, classId);
        return "CREATE OR REPLACE FUNCTION " + function + "()\n RETURNS trigger\n LANGUAGE plpgsql\nAS $function$\nbegin\n"
                + body + "end;\n$function$;\n"
                + String.format("drop trigger IF EXISTS \"%s_Z#%s\" on \"Z#%s\";\n", prefix, classId, classId)
                + String.format("create trigger \"%s_Z#%s\" %s on \"Z#%s\" for each row execute procedure %s();\n",
                        prefix, classId, when, classId, function);
    }
}
