package ru.fentetec.platform.dbi.deployment.without.ide.view.targetsql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ddlutils.alteration.AddViewDdlChange;
import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.alteration.RemoveViewDdlChange;
import org.apache.ddlutils.model.ViewDdl;

/**
 * Orders the view DDL of the changes so that a view comes after the views it reads on create and
 * before them on drop. A view reads another when its DDL names it.
 */
public class ViewOrderCalculator {

    private static final Pattern AS = Pattern.compile("\\sAS\\s", Pattern.CASE_INSENSITIVE);

    private final Map<String, ViewDdl> added = new LinkedHashMap<>();
    private final Map<String, ViewDdl> removed = new LinkedHashMap<>();

    public ViewOrderCalculator(List<ModelChange> changes) {
        for (ModelChange change : changes) {
            if (change instanceof AddViewDdlChange) {
                ViewDdl view = ((AddViewDdlChange) change).getNewViewDdl();
                added.putIfAbsent(view.getName(), view);
            } else if (change instanceof RemoveViewDdlChange) {
                ViewDdl view = ((RemoveViewDdlChange) change).getNewViewDdl();
                removed.putIfAbsent(view.getName(), view);
            }
        }
    }

    public List<String> getSortedAddViewDDL() {
        List<String> result = new ArrayList<>();
        for (ViewDdl view : sort(added)) {
            String ddl = view.getDdl().trim();
            result.add(ddl.endsWith(";") ? ddl : ddl + ";");
        }
        return result;
    }

    public List<String> getSortedRemoveViewDDL() {
        List<ViewDdl> sorted = sort(removed);
        Collections.reverse(sorted);
        List<String> result = new ArrayList<>();
        sorted.forEach(view -> result.add(String.format("DROP VIEW IF EXISTS \"%s\";", view.getName())));
        return result;
    }

    /**
     * Each view after the views it reads; views in a cycle keep their order.
     */
    private static List<ViewDdl> sort(Map<String, ViewDdl> views) {
        List<ViewDdl> rest = new ArrayList<>(views.values());
        List<ViewDdl> result = new ArrayList<>();
        while (!rest.isEmpty()) {
            ViewDdl next = rest.stream().filter(view -> rest.stream().noneMatch(other -> other != view && reads(view, other)))
                    .findFirst().orElse(rest.get(0));
            rest.remove(next);
            result.add(next);
        }
        return result;
    }

    private static boolean reads(ViewDdl view, ViewDdl other) {
        // the query after the first AS, past the view's own name
        Matcher as = AS.matcher(view.getDdl());
        String query = as.find() ? view.getDdl().substring(as.end()) : view.getDdl();
        return Pattern.compile("(?<![\\w#$])" + Pattern.quote(other.getName()) + "(?![\\w#$])", Pattern.CASE_INSENSITIVE)
                .matcher(query).find();
    }
}
