/*
 * Builds trigger objects whose concrete class depends on the trigger's name. Each method derives a
 * Type from the first three characters of the name and asks that Type for a new instance. It then
 * copies the name and either the body and function or the drop DDL into it, and records the Type.
 * The clone methods rebuild from the name instead of reusing the source's type, so a clone's class
 * and type always follow its name.
 */
package org.apache.ddlutils.model.trigger;

import org.apache.ddlutils.model.trigger.log.LoggingDropTrigger;
import org.apache.ddlutils.model.trigger.log.LoggingTrigger;

public class TriggerFactory {

    /**
     * Only LOG overrides the instance factories; USER, UPD, DEL and MAP all yield a plain
     * ExistingTrigger or NonExistingTrigger.
     */
    public enum Type {
        USER, UPD, DEL, MAP,
        LOG {
            @Override
            public ExistingTrigger getNewTrigger() {
                return new LoggingTrigger();
            }

            @Override
            public NonExistingTrigger getNewDropTrigger() {
                return new LoggingDropTrigger();
            }
        };

        /**
         * Matching is case-sensitive: "LOG_ORDERS" gives LOG, while "log_orders" and "AUDIT" give
         * USER, as do names shorter than three characters.
         */
        public static Type getTypeByTriggerName(String triggerName) {
            Type t;
            try {
                // A prefix that names no constant makes valueOf throw IllegalArgumentException,
                // and a short name makes substring throw StringIndexOutOfBoundsException; a null
                // name throws NullPointerException, which neither catch clause covers.
                t = Type.valueOf(triggerName.substring(0, 3));
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException ex) {
                t = USER;
            }
            return t;
        }

        public ExistingTrigger getNewTrigger() {
            return new ExistingTrigger();
        }

        public NonExistingTrigger getNewDropTrigger() {
            return new NonExistingTrigger();
        }
    }

    public static ExistingTrigger createTrigger(String name, String triggerBody, String triggerFunction) {
        Type type = Type.getTypeByTriggerName(name);
        // Example: "LOG_ORDERS" gives a LoggingTrigger with type LOG; "UPD_X" gives a plain
        // ExistingTrigger with type UPD.
        ExistingTrigger tr = type.getNewTrigger();
        tr.setName(name);
        tr.setTriggerBody(triggerBody);
        tr.setTriggerFunction(triggerFunction);
        tr.setType(type);
        return tr;
    }

    public static ExistingTrigger cloneTrigger(ExistingTrigger trigger) {
        Type type = Type.getTypeByTriggerName(trigger.getName());
        ExistingTrigger tr = type.getNewTrigger();
        tr.setName(trigger.getName());
        tr.setTriggerBody(trigger.getTriggerBody());
        tr.setTriggerFunction(trigger.getTriggerFunction());
        tr.setType(type);
        return tr;
    }

    public static NonExistingTrigger createDropTrigger(String name, String ddl) {
        Type type = Type.getTypeByTriggerName(name);
        NonExistingTrigger tr = type.getNewDropTrigger();
        tr.setName(name);
        tr.setDropDdl(ddl);
        tr.setType(type);
        return tr;
    }

    public static NonExistingTrigger cloneDropTrigger(NonExistingTrigger dropTrigger) {
        Type type = Type.getTypeByTriggerName(dropTrigger.getName());
        NonExistingTrigger tr = type.getNewDropTrigger();
        tr.setName(dropTrigger.getName());
        tr.setDropDdl(dropTrigger.getDropDdl());
        tr.setType(type);
        return tr;
    }
}
