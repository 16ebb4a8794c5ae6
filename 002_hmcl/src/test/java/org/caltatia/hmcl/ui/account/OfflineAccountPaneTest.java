/*
 * Drives OfflineAccountPane through the window opened once in @BeforeAll, after emptying .hmcl,
 * and checks Accounts and the saved accounts.json. The tests run in @Order and share state. Order
 * 1 leaves Alex and Steve, order 2 relies on there being two accounts, and order 3 expects a
 * third. type opens a fresh dialog with the name filled in; create also presses Create and waits
 * for the pane to close.
 */
package org.caltatia.hmcl.ui.account;

import static org.caltatia.hmcl.TestSupport.find;
import static org.caltatia.hmcl.TestSupport.onFx;
import static org.caltatia.hmcl.TestSupport.press;
import static org.caltatia.hmcl.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.caltatia.hmcl.TestSupport;
import org.caltatia.hmcl.auth.Account;
import org.caltatia.hmcl.auth.offline.OfflineAccountFactory;
import org.caltatia.hmcl.setting.Accounts;
import org.caltatia.hmcl.ui.Controllers;
import org.caltatia.hmcl.util.i18n.I18n;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OfflineAccountPaneTest {
    /**
     * Relative to the working directory, inside the .hmcl that start() deletes.
     */
    static final Path FILE = Path.of(".hmcl/accounts.json");

    @BeforeAll
    static void start() throws Exception {
        TestSupport.deleteTree(Path.of(".hmcl"));
        TestSupport.openWindow();
    }

    /** Opens the dialog and types the name; returns the Create button. */
    static JFXButton type(String name) throws Exception {
        // Nodes are built and looked up by their style classes on the FX thread. A node with that
        // class but another type would fail the cast.
        return onFx(() -> {
            OfflineAccountPane pane = new OfflineAccountPane();
            Controllers.dialog(pane);
            ((JFXTextField) pane.lookup(".offline-account-field")).setText(name);
            return (JFXButton) pane.lookup(".dialog-accept");
        });
    }

    static void create(String name) throws Exception {
        type(name);
        // The button is found by its label text rather than through the button type returned.
        press(I18n.i18n("server_client.account.create"));
        // The dialog closing is the sign that the account was created.
        waitUntil(() -> {
            try {
                return find(OfflineAccountPane.class).isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    @Order(1)
    void newNameIsSavedAndSelectedAndSameNameReplacedInPlace() throws Exception {
        create("Alex");
        create("Steve");
        // The first Alex is kept to prove below that re-creating the name yields a new object.
        Account alex = Accounts.getAccounts().get(0);
        create("Alex");

        // Re-creating Alex replaces it at index 0 instead of appending, so the order stays Alex,
        // Steve.
        assertEquals(List.of("Alex", "Steve"), Accounts.getAccounts().stream().map(Account::getProfileName).toList());
        assertSame(Accounts.getSelectedAccount(), Accounts.getAccounts().get(0));
        assertTrue(alex != Accounts.getSelectedAccount());
        // The UUID follows from the name alone, so it must equal the factory's offline UUID for
        // "Alex".
        assertEquals(OfflineAccountFactory.getUUIDFromUserName("Alex"), Accounts.getSelectedAccount().getUUID());
        String saved = Files.readString(FILE);
        // The file keeps the same order and records the selection.
        assertTrue(saved.indexOf("\"Alex\"") < saved.indexOf("\"Steve\"") && saved.contains("\"selected\":true"), saved);
    }

    @Test
    @Order(2)
    void invalidNameDisablesCreateAndShowsTheMessage() throws Exception {
        // The space makes the name invalid.
        JFXButton create = type("a b");
        assertTrue(onFx(create::isDisabled));
        assertTrue(TestSupport.shows(I18n.i18n("server_client.account.invalid")));
        // In JavaFX, fire() does nothing on a disabled button, so the count stays at the two
        // accounts left by order 1.
        onFx(() -> { create.fire(); return null; });
        assertEquals(2, Accounts.getAccounts().size());
        // Cancelling by firing an ActionEvent directly closes the dialog, so order 3 starts
        // without it.
        onFx(() -> { Controllers.getStage().getScene().getRoot().lookup(".dialog-cancel").fireEvent(new javafx.event.ActionEvent()); return null; });
    }

    @Test
    @Order(3)
    void readOnlyAccountFileIsBackedUpAfterConfirmation() throws Exception {
        // A read-only accounts file makes saving fail. The test then expects a confirmation, and
        // pressing OK backs the file up and saves anew.
        FILE.toFile().setWritable(false);
        type("Herobrine");
        press(I18n.i18n("server_client.account.create"));
        press(I18n.i18n("button.ok"));
        // The third account appears only after the confirmation.
        waitUntil(() -> Accounts.getAccounts().size() == 3);
        // The saved file holds Herobrine and is writable again, and exactly one .bak sits in
        // .hmcl.
        assertTrue(Files.readString(FILE).contains("Herobrine") && FILE.toFile().canWrite());
        try (Stream<Path> files = Files.list(FILE.getParent())) {
            assertEquals(1, files.filter(f -> f.toString().endsWith(".bak")).count());
        }
    }
}
