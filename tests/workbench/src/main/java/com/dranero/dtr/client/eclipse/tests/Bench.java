package com.dranero.dtr.client.eclipse.tests;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * What the job tests need from the workbench: running code on the UI thread with a time limit,
 * driving the dialogs a job opens, the plug-in's views and their trees, and the context menus the
 * workbench builds for them from plugin.xml.
 */
final class Bench {

    static final String PLUGIN_ID = "com.dranero.dtr.client.eclipse";

    private Bench() {
    }

    static Display display() {
        return PlatformUI.getWorkbench().getDisplay();
    }

    static IWorkbenchWindow window() {
        IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
        return windows.length > 0 ? windows[0] : null;
    }

    static IWorkbenchPage page() {
        return window().getActivePage();
    }

    /**
     * Runs on the UI thread and waits at most the given seconds. If the UI thread is still busy
     * then (a dialog nobody drove), every shell but the workbench windows is closed and the call
     * fails.
     */
    static <T> T ui(int seconds, Callable<T> code) {
        final Object[] result = new Object[1];
        final Throwable[] error = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        display().asyncExec(() -> {
            try {
                result[0] = code.call();
            } catch (Throwable t) {
                error[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(seconds, TimeUnit.SECONDS)) {
                String open = ui(10, () -> closeDialogs());
                done.await(10, TimeUnit.SECONDS);
                throw new AssertionError("no result within " + seconds + " s, dialogs left open: " + open);
            }
        } catch (InterruptedException x) {
            throw new AssertionError("interrupted");
        }
        if (error[0] instanceof RuntimeException) {
            throw (RuntimeException) error[0];
        }
        if (error[0] instanceof Error) {
            throw (Error) error[0];
        }
        if (error[0] != null) {
            throw new AssertionError(error[0].toString(), error[0]);
        }
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    static <T> T ui(Callable<T> code) {
        return ui(60, code);
    }

    static void uiRun(Runnable code) {
        ui(() -> {
            code.run();
            return null;
        });
    }

    /** Closes every shell that is not a workbench window; returns their titles. */
    static String closeDialogs() {
        Set<Shell> windows = new HashSet<>();
        for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows()) {
            windows.add(w.getShell());
        }
        List<String> titles = new ArrayList<>();
        for (Shell shell : display().getShells()) {
            if (!windows.contains(shell) && !shell.isDisposed() && shell.isVisible()) {
                titles.add("\"" + shell.getText() + "\"");
                shell.close();
            }
        }
        return titles.toString();
    }

    /**
     * When a visible shell whose title starts with the given text appears (within 30 s), the
     * driver gets it on the UI thread. Call before the code that opens the dialog.
     */
    static void onShell(String title, Consumer<Shell> driver) {
        onShell(shell -> shell.getText().startsWith(title), driver);
    }

    /** Counts the tests run: a driver waits for its shell only during the test that set it up. */
    static volatile int s_test;

    /** As onShell(title, driver), for the first visible shell that passes the test. */
    static void onShell(Predicate<Shell> which, Consumer<Shell> driver) {
        final long end = System.currentTimeMillis() + 30000;
        final int test = s_test;
        display().asyncExec(new Runnable() {
            public void run() {
                if (test != s_test) {
                    return;
                }
                for (Shell shell : display().getShells()) {
                    if (shell.isVisible() && which.test(shell)) {
                        driver.accept(shell);
                        return;
                    }
                }
                if (System.currentTimeMillis() < end) {
                    display().timerExec(200, this);
                }
            }
        });
    }

    /** Answers the next Select Activity dialog with the activity of this name. */
    static void answerSelectActivity(String name) {
        answerActivity("Select Activity", name);
    }

    /** Answers the next activity dialog with this title (Select Activity, Move into Activity, ...) with the activity of this name. */
    static void answerActivity(String title, String name) {
        onShell(title, shell -> {
            if (!selectInTree(shell, name)) {
                throw new AssertionError(title + " lists no " + name);
            }
            press(shell, "OK");
        });
    }

    /** Presses the push button with the given label (mnemonics ignored) in the shell. */
    static void press(Shell shell, String label) {
        Button button = find(shell, Button.class, b -> label.equals(b.getText().replace("&", "")));
        if (button == null) {
            throw new AssertionError("no button \"" + label + "\" in \"" + shell.getText() + "\"");
        }
        if (!button.isEnabled()) {
            throw new AssertionError("button \"" + label + "\" disabled in \"" + shell.getText() + "\"");
        }
        button.notifyListeners(SWT.Selection, new Event());
        // a dialog that stays open (its OK failed) must not block the run
        display().timerExec(10000, () -> {
            if (!shell.isDisposed()) {
                System.out.println("NOTE  \"" + shell.getText() + "\" still open 10 s after " + label + "; closed");
                shell.close();
            }
        });
    }

    /** True if the shell has a push button with this label. */
    static boolean hasButton(Shell shell, String label) {
        return find(shell, Button.class, b -> label.equals(b.getText().replace("&", ""))) != null;
    }

    /**
     * Selects the first item (expanding as it searches) whose text contains the given text in a
     * tree of the shell, notifying the tree's listeners as a click would.
     */
    static boolean selectInTree(Composite parent, String text) {
        List<Tree> trees = new ArrayList<>();
        collect(parent, Tree.class, t -> true, trees);
        for (Tree tree : trees) {
            TreeItem item = findItem(tree, tree.getItems(), text);
            if (item != null) {
                tree.setSelection(item);
                Event event = new Event();
                event.item = item;
                tree.notifyListeners(SWT.Selection, event);
                return true;
            }
        }
        return false;
    }

    private static TreeItem findItem(Tree tree, TreeItem[] items, String text) {
        for (TreeItem item : items) {
            if (item.getText().contains(text)) {
                return item;
            }
            Event event = new Event();
            event.item = item;
            tree.notifyListeners(SWT.Expand, event);
            item.setExpanded(true);
            TreeItem below = findItem(tree, item.getItems(), text);
            if (below != null) {
                return below;
            }
        }
        return null;
    }

    /** The rows of every table below the parent, as text (first column). */
    static List<String> tableRows(Composite parent) {
        List<org.eclipse.swt.widgets.Table> tables = new ArrayList<>();
        collect(parent, org.eclipse.swt.widgets.Table.class, t -> true, tables);
        List<String> rows = new ArrayList<>();
        for (org.eclipse.swt.widgets.Table table : tables) {
            for (org.eclipse.swt.widgets.TableItem item : table.getItems()) {
                rows.add(item.getText());
            }
        }
        return rows;
    }

    /** The last lines of the command output view (the tables of the workbench window). */
    static List<String> lastOutput() {
        List<String> rows = tableRows(window().getShell());
        rows.removeIf(String::isBlank);
        return rows.subList(Math.max(0, rows.size() - 3), rows.size());
    }

    /** Runs the view's pull-down menu action with this label, as a user's click would. */
    static void runViewMenuAction(IViewPart view, String label) {
        viewMenuAction(view, label).run();
    }

    /** The view's pull-down menu action with this label; fails if it is missing or disabled (greyed for a user). */
    static IAction viewMenuAction(IViewPart view, String label) {
        for (org.eclipse.jface.action.IContributionItem item : view.getViewSite().getActionBars().getMenuManager().getItems()) {
            if (item instanceof ActionContributionItem && label.equals(((ActionContributionItem) item).getAction().getText())) {
                if (!((ActionContributionItem) item).getAction().isEnabled()) {
                    throw new AssertionError("the view menu's \"" + label + "\" is disabled in " + view.getSite().getId());
                }
                return ((ActionContributionItem) item).getAction();
            }
        }
        throw new AssertionError("no view menu action \"" + label + "\" in " + view.getSite().getId());
    }

    /** Runs the view's toolbar action whose tooltip starts with the text (e.g. Refresh). */
    static void runToolbarAction(IViewPart view, String tooltip) {
        for (org.eclipse.jface.action.IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
            if (item instanceof ActionContributionItem) {
                IAction action = ((ActionContributionItem) item).getAction();
                String text = action.getToolTipText() != null ? action.getToolTipText() : String.valueOf(action.getText());
                if (text.startsWith(tooltip)) {
                    action.run();
                    return;
                }
            }
        }
        throw new AssertionError("no toolbar action \"" + tooltip + "\" in " + view.getSite().getId());
    }

    /** The text of every styled text (editor, compare pane) below the parent, joined by newlines. */
    static String styledTexts(Composite parent) {
        List<org.eclipse.swt.custom.StyledText> texts = new ArrayList<>();
        collect(parent, org.eclipse.swt.custom.StyledText.class, t -> true, texts);
        StringBuilder all = new StringBuilder();
        for (org.eclipse.swt.custom.StyledText text : texts) {
            all.append(text.getText()).append('\n');
        }
        return all.toString();
    }

    /** The editable text fields of the shell, in layout order. */
    static List<Text> texts(Composite parent) {
        List<Text> result = new ArrayList<>();
        collect(parent, Text.class, t -> (t.getStyle() & SWT.READ_ONLY) == 0, result);
        return result;
    }

    static <C extends Control> C find(Composite parent, Class<C> type, Predicate<C> test) {
        List<C> result = new ArrayList<>();
        collect(parent, type, test, result);
        return result.isEmpty() ? null : result.get(0);
    }

    private static <C extends Control> void collect(Composite parent, Class<C> type, Predicate<C> test, List<C> result) {
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                result.add(type.cast(child));
            }
            if (child instanceof Composite) {
                collect((Composite) child, type, test, result);
            }
        }
    }

    /** Shows a view and fails if the workbench could only create its error part. */
    static IViewPart showView(String id) throws Exception {
        IViewPart view = page().showView(id);
        if (view == null || view.getClass().getName().endsWith("ErrorViewPart")) {
            throw new AssertionError("view " + id + " did not open (" + (view == null ? null : view.getClass().getName()) + ")");
        }
        return view;
    }

    /** The tree viewer of a RepositoryView (getRepositoryTreeViewer().getTreeViewer()). */
    static TreeViewer treeViewer(IViewPart view) throws Exception {
        Object repositoryTreeViewer = view.getClass().getMethod("getRepositoryTreeViewer").invoke(view);
        return (TreeViewer) repositoryTreeViewer.getClass().getMethod("getTreeViewer").invoke(repositoryTreeViewer);
    }

    /**
     * Follows a path of labels down the tree of a repository view, expanding as it goes (each
     * label is matched as a part of the item's text); returns the element of the last item.
     */
    static Object walk(TreeViewer viewer, String... labels) {
        TreeItem[] items = viewer.getTree().getItems();
        TreeItem found = null;
        StringBuilder seen = new StringBuilder();
        for (String label : labels) {
            found = null;
            for (TreeItem item : items) {
                if (item.getText().contains(label)) {
                    found = item;
                    break;
                }
            }
            if (found == null) {
                StringBuilder names = new StringBuilder();
                for (TreeItem item : items) {
                    names.append(" [").append(item.getText()).append("]");
                }
                throw new AssertionError("no \"" + label + "\" below " + seen + " in the tree of "
                    + viewer.getTree().getShell().getText() + "; items:" + names);
            }
            seen.append("/").append(found.getText());
            viewer.expandToLevel(found.getData(), 1);
            items = found.getItems();
        }
        return found.getData();
    }

    static String itemTexts(Tree tree) {
        StringBuilder names = new StringBuilder();
        for (TreeItem item : tree.getItems()) {
            names.append(" [").append(item.getText()).append("]");
        }
        return names.toString();
    }

    /**
     * The ids plugin.xml gives to the popup actions of this delegate class (org.eclipse.ui.popupMenus,
     * any objectContribution), optionally only those with the given attribute value.
     */
    static Set<String> popupActionIds(String className, String attribute, String value) {
        Set<String> ids = new HashSet<>();
        for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus")) {
            for (IConfigurationElement action : contribution.getChildren("action")) {
                if (className.equals(action.getAttribute("class"))
                    && (attribute == null || value.equals(action.getAttribute(attribute)))) {
                    ids.add(action.getAttribute("id"));
                }
            }
        }
        if (ids.isEmpty()) {
            throw new AssertionError("plugin.xml has no popup action " + className + (attribute == null ? "" : " " + attribute + "=" + value));
        }
        return ids;
    }

    /**
     * Selects the element in the view's tree and opens the tree's context menu as the workbench
     * does, returning the actions of the menu (object contributions included) by id.
     */
    static List<ActionContributionItem> contextMenu(IViewPart view, Object element) throws Exception {
        page().activate(view);
        TreeViewer viewer = treeViewer(view);
        viewer.setSelection(element instanceof Object[] ? new StructuredSelection((Object[]) element) : new StructuredSelection(element), true);
        if (viewer.getSelection().isEmpty()) {
            // an element equal to the input (the OFFLINE node) has no item the viewer can select
            for (TreeItem item : viewer.getTree().getItems()) {
                if (item.getData() == element) {
                    viewer.getTree().setSelection(item);
                }
            }
        }
        if (viewer.getSelection().isEmpty()) {
            throw new AssertionError("cannot select " + element + " in " + view.getSite().getId());
        }
        Menu menu = viewer.getTree().getMenu();
        if (menu == null) {
            throw new AssertionError("the tree of " + view.getSite().getId() + " has no context menu");
        }
        menu.notifyListeners(SWT.Show, new Event());
        List<ActionContributionItem> result = new ArrayList<>();
        for (MenuItem item : menu.getItems()) {
            if (item.getData() instanceof ActionContributionItem) {
                result.add((ActionContributionItem) item.getData());
            }
        }
        return result;
    }

    static void hideMenu(IViewPart view) throws Exception {
        Menu menu = treeViewer(view).getTree().getMenu();
        menu.notifyListeners(SWT.Hide, new Event());
    }

    /**
     * Runs the popup action of the delegate class (and attribute value) on the element from the
     * view's context menu, as a user's click would. Fails if the menu lacks it or it is disabled.
     */
    static void runPopup(IViewPart view, Object element, String className, String attribute, String value) throws Exception {
        Set<String> ids = popupActionIds(className, attribute, value);
        IAction action = null;
        StringBuilder labels = new StringBuilder();
        for (ActionContributionItem item : contextMenu(view, element)) {
            labels.append(" [").append(item.getAction().getText()).append("]");
            if (ids.contains(item.getId())) {
                action = item.getAction();
            }
        }
        try {
            if (action == null) {
                throw new AssertionError("context menu of " + element + " has no " + className.substring(className.lastIndexOf('.') + 1)
                    + " " + ids + "; it has:" + labels);
            }
            if (!action.isEnabled()) {
                throw new AssertionError("\"" + action.getText() + "\" is disabled for " + element);
            }
            action.run();
        } finally {
            hideMenu(view);
        }
    }

    /** Waits (polling every 0.5 s, off the UI thread) until the condition holds, at most seconds. */
    static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            Boolean ok = ui(condition);
            if (Boolean.TRUE.equals(ok)) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited " + seconds + " s for " + what + "; last output: " + ui(() -> lastOutput()));
            }
            Thread.sleep(500);
        }
    }
}
