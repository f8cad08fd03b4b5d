/*
 * Defines JCommander option holders for the deployer's commands. JCommander fills their public
 * fields from command-line flags and, for flags with validateWith, calls validate on the named
 * class. The classes form an inheritance chain: connection options, then a scripts folder and
 * apply flag, then an archive file, then a PCK file. Each command class extends the link whose
 * options it needs and adds its own user and flags. Validation checks only the url prefix and that
 * given paths exist.
 */
package ru.fentetec.platform.dbi.deployer.runner;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.converters.IParameterSplitter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.fentetec.platform.dbi.deployment.without.ide.utils.ValidateConstraints;

/**
 * The private constructor means the class is never instantiated; it only groups the nested
 * holders.
 */
public class ParameterList {

    private ParameterList() {
    }

    /**
     * Base of every holder except HelpParameters, so each of them needs url, schema and password.
     * Its validate reacts only to "-url"; any other name passes unchecked.
     */
    public static class ConnectParameters implements IParameterValidator {
        @Parameter(names = "-url", description = "Строка соединения со схемой", required = true, validateWith = ConnectParameters.class)
        public String url;

        @Parameter(names = {"-schema", "-s"}, description = "Наименование схемы, для которой будет выполняться команда", required = true)
        public String schema;

        @Parameter(names = {"-pwd", "-p"}, description = "Пароль пользователя", required = true, password = true)
        public String pwd;

        @Parameter(names = "-log", description = "Файл логирования", required = false)
        public String fileLog;

        @Override
        public void validate(String name, String value) throws ParameterException {
            if (name.equals("-url") && !value.startsWith("jdbc")) throw new ParameterException("Некорректный url соединения. Необходимо указать полный url. Например: jdbc:postgresql://localhost:65284/postgres?currentSchema=app,rtl,aud,uadm,public");
        }
    }

    public static class ScriptsParameters extends ConnectParameters {
        /**
         * Checked by ScriptsParameters.validate, which uses File.exists, so an existing regular
         * file also passes the check.
         */
        @Parameter(names = "-folder", description = "Путь до каталога для сохранения ddl-скриптов", required = false, validateWith = ScriptsParameters.class)
        public String folder;
        /**
         * With no arity, writing the flag sets it to true; leaving it out keeps false.
         */
        @Parameter(names = "-apply", description = "Выполнить скрипты в БД. Если параметр не указан, скрипты не выполняются.", required = false)
        public boolean apply;

        @Override
        public void validate(String name, String value) throws ParameterException {
            // "-backup-ddl" is matched here because DeleteParameters names ScriptsParameters as
            // the validator for that flag.
            if ("-folder".equals(name) || "-backup-ddl".equals(name)) {
                File directory = new File(value);
                if (!directory.exists()) throw new ParameterException("Директория " + value + " не существует.");
            }
        }
    }

    public static class FileParameters extends ScriptsParameters {
        /**
         * Required for this class and every subclass; the path must exist when parsed.
         */
        @Parameter(names = {"-file", "-f"}, description = "Путь до файла с архивом", required = true, validateWith = FileParameters.class)
        public String pathJarFile;

        @Override
        public void validate(String name, String value) throws ParameterException {
            // Both aliases are compared, so the check runs whichever of the two names the
            // validator receives.
            if (name.equals("-file") || name.equals("-f")) {
                File file = new File(value);
                if (!file.exists()) throw new ParameterException("Файл " + value + " не существует.");
            }
        }
    }

    public static class PckParameters extends FileParameters {
        /**
         * Optional here and in subclasses; DeleteParameters declares its own required "-pck" that
         * reuses this validator.
         */
        @Parameter(names = "-pck", description = "Путь до файла PCK", required = false, validateWith = PckParameters.class)
        public String pathPckFile;

        @Override
        public void validate(String name, String value) throws ParameterException {
            if (name.equals("-pck")) {
                File file = new File(value);
                if (!file.exists()) throw new ParameterException("Файл " + value + " не существует.");
            }
        }
    }

    public static class DeployParameters extends PckParameters {
        @Parameter(names = {"-user", "-u"}, description = "Пользователь, под которым выполняется deploy", required = true)
        public String user;
        /**
         * With arity = 1 the flag takes an explicit value, for example
         * "-identifiers-without-precision true"; without the flag the field stays false.
         */
        @Parameter(names = "-identifiers-without-precision", description = "В значении true в базе данных колонки ID, SN, SU, COLLECTION_ID, ссылка, массив создаются с типом numeric. В значении false или отсутствии параметра - с типом numeric(38).", arity = 1)
        public boolean identifiersWithoutPrecision;
        @Parameter(names = "-use-timestamp-datatype", description = "Признак раздельного хранения date и date_time", arity = 1)
        public boolean useTimestampDatatype;

        /**
         * Declared as the Boolean wrapper, so an absent flag leaves null, which differs from an
         * explicit false.
         */
        @Parameter(names = "-skip-exists-indexes-constraints", description = "В значении true при развёртывании в БД будут перенесены только новые пользовательские индексы и ограничения целостности. Информация о пропущенных объектах будет выведена в лог. DDL скрипты для существующих в БД пользовательских индексов и ограничений целостности формироваться не будут, будет создан файл skipped.pck для таких объектов.", arity = 1)
        public Boolean skipExistsUserIndexConstraints;
        @Parameter(names = "-postponed_actions_mode", description = "Режим отложенных действий.", required = false, arity = 1)
        public boolean postponedActionsMode;
        /**
         * When the flag is absent, the list holds only ValidateConstraints.ALL. A given value is
         * cut into pieces by ValidateConstraintsSplitter, and each piece is then converted to
         * ValidateConstraints.
         */
        @Parameter(names = "-validate-constraints",
                description = "Ограничения, для которых выполнять начальную проверку данных. Допустимые значения: ALL|NONE|FK|APP. (FK - системные ограничения FOREIGN KEY; APP - пользовательские ограничения)",
                required = false,
                splitter = ValidateConstraintsSplitter.class)
        public List<ValidateConstraints> validateConstraints = Stream.of(ValidateConstraints.ALL).collect(Collectors.toList());

        public static class ValidateConstraintsSplitter implements IParameterSplitter {
            // Splits a comma-separated list, ignoring a single leading comma
            @Override
            public List<String> split(String value) {
                // A null value is treated as empty, and surrounding whitespace is removed before
                // splitting.
                value = value == null ? "" : value.trim();
                // For example, ",FK,APP" gives ["FK", "APP"] and "FK," gives ["FK"], because
                // String.split drops trailing empty strings. Pieces are not trimmed, so "FK, APP"
                // yields " APP".
                return value.isEmpty() ? List.of() : List.of(value.replaceFirst("^,", "").split(","));
            }
        }
    }

    /**
     * Inherits the connection, folder, apply, archive and PCK options, and adds the user who runs
     * clean.
     */
    public static class CleanParameters extends PckParameters {
        @Parameter(names = {"-user", "-u"}, description = "Пользователь, под которым выполняется clean", required = true)
        public String user;
    }

    /**
     * Extends ScriptsParameters rather than FileParameters. It therefore declares "-file" and
     * "-pck" itself without name clashes: "-file" is optional and unchecked, while "-pck" is
     * required and must exist.
     */
    public static class DeleteParameters extends ScriptsParameters {
        @Parameter(names = {"-user", "-u"}, description = "Пользователь, под которым выполняется delete", required = true)
        public String user;
        /**
         * The directory check comes from ScriptsParameters.validate; if the flag is left out, no
         * path is checked.
         */
        @Parameter(names = "-backup-ddl", description = "Путь до каталога, для сохранения ddl-команд удаляемых элементов. Если не указан, то не сохраняем.", required = false, validateWith = ScriptsParameters.class)
        public String backupPath;
        @Parameter(names = {"-file", "-f"}, description = "Путь до файла с архивом", required = false)
        public String pathJarFile;
        @Parameter(names = "-pck", description = "Путь до файла PCK", required = true, validateWith = PckParameters.class)
        public String pathPckFile;
    }

    /**
     * Uses only the connection and scripts options plus the user; it takes no archive or PCK file.
     */
    public static class CreatePartitionParemetrs extends ScriptsParameters {
        @Parameter(names = {"-user", "-u"}, description = "Пользователь, под которым выполняется добавление новых секций для журналов аудита", required = true)
        public String user;
    }

    /**
     * Extends ConnectParameters directly, so it has no "-apply" flag. It redeclares "-folder" with
     * its own existence check.
     */
    public static class InitParameters extends ConnectParameters {
        @Parameter(names = {"-user", "-u"}, description = "Пользователь, под которым выполняется инициализация схемы", required = true)
        public String user;
        @Parameter(names = "-recreate-dependencies", description = "Пересоздать существующие пользовательские представления на схеме")
        public boolean recreateDependencies;
        /**
         * Validated by InitParameters.validate, which checks only "-folder".
         */
        @Parameter(names = "-folder", description = "Путь до каталога для сохранения ddl-скриптов", required = false, validateWith = InitParameters.class)
        public String folder;

        @Override
        public void validate(String name, String value) throws ParameterException {
            if ("-folder".equals(name)) {
                File directory = new File(value);
                if (!directory.exists()) throw new ParameterException("Директория " + value + " не существует.");
            }
        }
    }

    public static class HelpParameters {
        @Parameter(description = " [<название команды> [<..>]]", required = false)
        public List<String> name = new ArrayList<String>();
    }

    public static class PostponedActionsParameters extends ScriptsParameters {
        @Parameter(names = {"-user", "-u"}, description = "Пользователь, под которым выполняются отложенные действия", required = true)
        public String user;
        /**
         * Each of the two presence flags selects one group of postponed actions; leaving both out
         * keeps both false.
         */
        @Parameter(names = "-create_restrictions", description = "Выполнение группы отложенных действий \"Cоздание ограничений\"")
        public boolean create_restrictions;
        @Parameter(names = "-fill_system_columns", description = "Выполнение группы отложенных действий \"Заполнение системных колонок\"")
        public boolean fill_system_columns;
    }

    /**
     * Inherits the required, validated archive file and adds the user for MT object work.
     */
    public static class MTParameters extends FileParameters {
        @Parameter(names = { "-user", "-u" }, description = "Пользователь, под которым выполняется работа с объектами MT", required = true)
        public String user;
        /**
         * A presence flag; the exclusion with "-uninstall" given in the description is not checked
         * in this class.
         */
        @Parameter(names = "-install", description = "Установка объектов МТ. Не может быть указан одновременно с -uninstall", required = false)
        public boolean install;
        @Parameter(names = "-uninstall", description = "Удаление объектов МТ. Не может быть указан одновременно с -install", required = false)
        public boolean uninstall;
    }
}
