package org.apache.ddlutils;

/**
 * Ошибка по классу (ТБП); countErrors - учитывать ли её в числе ошибок.
 */
public class DBITbpException extends DBIElementException {

    private final boolean countErrors;

    public DBITbpException(String message, String name, boolean countErrors) {
        super(message, name);
        this.countErrors = countErrors;
    }

    public boolean isCountErrors() {
        return countErrors;
    }
}
