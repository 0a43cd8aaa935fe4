/*
 * Covers config validation, how the notice is built from the dialog settings, and login lookups
 * that fail or run into the session limit, using the same harness as the job tests.
 */
package hu.galvolor.banDialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.sql.PreparedStatement;

import litebans.api.Database;

import org.junit.jupiter.api.Test;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
class BanDialogRulesTest extends ProxyTest {

    @Test
    void anInvalidConfigIsRejectedAndTheOldSettingsStay() throws Exception {
        start(CONFIG + "disconnect-message: Kept\n");
        String notice = "dialog: {type: minecraft:notice, title: Hi, ";
        // The four files that must be rejected are one with only update-check, one with an
        // unusable date pattern, one with 32 nested lists and one with a 2048-element list.
        for (String invalid : new String[] {
                "update-check: false\n",
                CONFIG + "date-format: bbb\n",
                notice + "deep: " + "[".repeat(32) + "x" + "]".repeat(32) + "}\n",
                notice + "many: [" + "0, ".repeat(2047) + "0]}\n"}) {
            Files.writeString(configFile(), invalid);
            proxy.command("bandialog reload");
        }
        // The limit of -1 keeps trailing empty strings, so the number of pieces minus one counts
        // every occurrence; here that is 4.
        assertEquals(4, output().split("Configuration reload failed", -1).length - 1);
        ban(uuid("Steve"), null, -1);
        proxy.command("join Steve");
        proxy.command("run Steve quit");
        assertPrinted("Steve <- disconnect: Kept");
    }

    @Test
    void aFullNoticeDefinitionGainsTheDisconnectActionAndCloses() throws Exception {
        // The built notice replaces wait_for_response with close, gives the action the id
        // bandialog:disconnect, keeps its label and fills {reason} into contents.
        start(CONFIG + "dialog: {type: minecraft:notice, title: Hi, after_action: wait_for_response, "
                + "action: {label: Leave}, body: [{type: plain_message, contents: [Read, ' {reason}']}]}\n");
        ban(uuid("Steve"), null, -1);
        proxy.command("join Steve");
        assertPrinted("after_action:\"close\"");
        assertPrinted("id:\"bandialog:disconnect\"");
        assertPrinted("label:{text:\"Leave\"}");
        assertPrinted("contents:[\"Read\",\" Griefing\"]");
        proxy.command("click Steve bandialog:disconnect");
        assertPrinted("Steve <- disconnect: You disconnected from the ban notice screen.");
    }

    @Test
    void placeholdersShortColoursAndLineBreaksBecomeTextComponents() throws Exception {
        // In single quotes YAML keeps the backslash-n as two characters, and the plug-in turns it
        // into a newline component. The short colour #f0a is printed as #FF00AA.
        start(CONFIG + "permanent-text: forever\ndialog:\n  body:\n"
                + "    - '<#f0a>{reason}\\nby {banned_by} on {date} until {expiry}, #{ban_id} {player} {uuid}'\n");
        ban(uuid("Steve"), null, -1);
        proxy.command("join Steve");
        assertPrinted("text:\"Griefing\"");
        assertPrinted("color:\"#FF00AA\"");
        assertPrinted("extra:[{text:\"\n\"},");
        // The date of issue prints as 2025 with the yyyy pattern, the permanent ban uses
        // permanent-text, and the first ban row has id 1.
        assertPrinted("text:\"by Admin on 2025 until forever, #1 Steve " + uuid("Steve") + "\"");
    }

    @Test
    void loginLooksUpTheIpAndDeniesAtCapacityOrWhenTheLookupFails() throws Exception {
        start(CONFIG + "max-held-sessions: 1\n");
        // An IP-only ban with a uuid of null is found by the joining address, and its end date
        // prints as 2026.
        ban(null, "127.0.0.2", 1781784000000L);
        proxy.command("join Ip 127.0.0.2");
        assertPrinted("Ip was banned by Admin for Griefing until 2026");

        ban(uuid("Steve"), null, -1);
        proxy.command("join Steve");
        // With max-held-sessions 1 and Ip already held, a second banned player is refused.
        assertPrinted("Steve <- disconnect: The ban notice service is at capacity. Please try again later.");

        // Dropping the table makes every lookup fail, so even the unbanned Alex is refused.
        try (PreparedStatement drop = Database.get().prepareStatement("DROP TABLE {bans}")) {
            drop.execute();
        }
        proxy.command("join Alex");
        assertPrinted("Alex <- disconnect: The ban verification service is temporarily unavailable. Please try again later.");
    }
}
