package ru.fentetec.platform.dbi.deployment.without.ide.utils;

import java.util.List;

/**
 * Constraints whose existing data is checked when they are created (-validate-constraints).
 */
public enum ValidateConstraints {
	/** every constraint */
	ALL,
	/** none: constraints are created NOT VALID */
	NONE,
	/** system FOREIGN KEY constraints */
	FK,
	/** user (application) check constraints */
	APP;

	/**
	 * True when a constraint of the given kind is created without checking the data (NOT VALID).
	 */
	public static boolean isNotValid(List<ValidateConstraints> validate, ValidateConstraints kind) {
		return validate != null && !validate.contains(ALL) && !validate.contains(kind);
	}
}
