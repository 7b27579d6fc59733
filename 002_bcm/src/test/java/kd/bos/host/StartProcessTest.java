/*
 * Runs the Start main class in a separate JVM for each test, fed a seed JSON file and a script of
 * typed commands on standard input, then checks the text it printed. Each test cuts the output
 * from the echoed prompt of one command, such as "> click pendingnum", so its assertions only see
 * what that command and the ones after it printed. The start helper creates a fresh temporary
 * directory on every call and also makes it the child's java.io.tmpdir, so every run gets a
 * directory of its own.
 */
package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

/** The start run as a user runs it: in a process of its own (its own store), fed a seed and typed commands. */
class StartProcessTest {
    /**
     * Writes the seed and commands into a new temp directory, starts the child with stdin read
     * from commands.txt and stdout and stderr merged into out.txt, waits for it to exit and
     * returns the whole output. The command script must end in quit; otherwise the child keeps
     * waiting for input and the 120-second wait fails the test.
     */
    private static String start(String seed, String commands) throws IOException, InterruptedException {
        Path dir = Files.createTempDirectory("start-process");
        Files.write(dir.resolve("seed.json"), seed.getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("commands.txt"), commands.getBytes(StandardCharsets.UTF_8));
        // The child uses the java binary under the running java.home and the test's own class
        // path, so it loads the same classes as the test.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.io.tmpdir=" + dir, "-cp", System.getProperty("java.class.path"), Start.class.getName(),
                "--seed", dir.resolve("seed.json").toString())
                .redirectInput(dir.resolve("commands.txt").toFile()).redirectErrorStream(true)
                .redirectOutput(new File(dir.toFile(), "out.txt")).start();
        // waitFor returns false on timeout, which turns a hung child into a test failure instead
        // of a hung build.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the start ended after quit");
        // The output file is read only after the child has exited, so it holds everything it
        // printed.
        return new String(Files.readAllBytes(dir.resolve("out.txt")), StandardCharsets.UTF_8);
    }

    @Test
    void theTaskCardsPendingCountOpensThePendingTaskListByItsMenu() throws Exception {
        // An empty seed object starts the child with nothing in its store.
        String out = start("{}", "open CardTaskPlugin\nclick pendingnum\nquit\n");
        // If the echoed command is missing, indexOf gives -1 and substring throws, which also
        // fails the test.
        String click = out.substring(out.indexOf("> click pendingnum"));
        assertTrue(click.contains("form shown: bcm_executetask (NewTabPage)"), click);
        // After the click, no printed line may contain "activated"; only the new-tab form may
        // appear.
        assertFalse(click.contains("activated"), click);
    }

    @Test
    void theMultiMemberPickerKeepsEachAddedMemberAsARow() throws Exception {
        // Seeds model 1, its Account dimension 26 backed by bcm_accountmembertree, and that tree's
        // root 91 with the two leaves 93 CASH and 94 AR.
        String seed = "{\"bcm_model\": [{\"id\": 1, \"number\": \"M1\", \"shownumber\": \"M1\", \"reporttype\": \"1\"}],"
                + "\"bcm_dimension\": [{\"id\": 26, \"model\": {\"id\": 1}, \"number\": \"Account\", \"name\": \"Account\","
                + " \"membermodel\": \"bcm_accountmembertree\", \"dseq\": 5}],"
                + "\"bcm_accountmembertree\": ["
                + "{\"id\": 91, \"model\": {\"id\": 1}, \"dimension\": {\"id\": 26}, \"number\": \"Account\", \"name\": \"Account\","
                + " \"longnumber\": \"Account\", \"level\": 1, \"isleaf\": false, \"dseq\": 1},"
                + "{\"id\": 93, \"model\": {\"id\": 1}, \"dimension\": {\"id\": 26}, \"number\": \"CASH\", \"name\": \"Cash\","
                + " \"longnumber\": \"Account!CASH\", \"level\": 2, \"isleaf\": true, \"parent\": {\"id\": 91}, \"dseq\": 2},"
                + "{\"id\": 94, \"model\": {\"id\": 1}, \"dimension\": {\"id\": 26}, \"number\": \"AR\", \"name\": \"Receivables\","
                + " \"longnumber\": \"Account!AR\", \"level\": 2, \"isleaf\": true, \"parent\": {\"id\": 91}, \"dseq\": 3}]}";
        // Selects member 93 and adds it, then selects 94 and adds it, so two separate add clicks
        // happen.
        String out = start(seed, "open MultipleMemberF7DimPlugin KEY_MODEL_ID=\"1\" sign=\"Account\"\nnode membertreeap 93\n"
                + "click addoneb\nnode membertreeap 94\nclick addoneb\nquit\n");
        // lastIndexOf keeps only the output from the second add onward; both rows 0 and 1 must
        // appear there, so the first member is still kept after the second is added.
        String last = out.substring(out.lastIndexOf("> click addoneb"));
        assertTrue(last.contains("    0: mid1=93; mnum1=CASH;"), last);
        assertTrue(last.contains("    1: mid1=94; mnum1=AR;"), last);
    }

    @Test
    void aRuleLogicIsSavedOnceTheFormulaEditorAnswersWithItsText() throws Exception {
        // Seeds rule 700 with empty content and debug text, over an Account member A001 named
        // Cash.
        String seed = "{\"bcm_model\": [{\"id\": 1, \"number\": \"M1\", \"reporttype\": \"3\"}],"
                + "\"bcm_dimension\": [{\"id\": 18, \"model\": 1, \"number\": \"Account\", \"name\": \"Account\", \"dseq\": 1,"
                + " \"membermodel\": \"bcm_accountmembertree\"}],"
                + "\"bcm_accountmembertree\": [{\"id\": 901, \"model\": 1, \"dimension\": {\"id\": 18}, \"number\": \"A001\","
                + " \"name\": \"Cash\", \"parent\": 0, \"isleaf\": true}],"
                + "\"bcm_bizruleentity\": [{\"id\": 700, \"model\": 1, \"number\": \"R_CASH\", \"name\": \"Cash rule\","
                + " \"status\": \"1\", \"deletestatus\": false, \"content\": \"\", \"debug\": \"\"}]}";
        // The form is opened with the rule's id and number, a close is sent before any field is
        // set, then logic fields, one new entry row 0 with its condition, and the save click
        // follow.
        String out = start(seed, "open BizRuleConfigPlugin KEY_MODEL_ID=\"1\" bizRuleId=700 number=\"R_CASH\"\nclose\n"
                + "set logic_name \"Cash logic\"\nset logic_log \"cash log\"\nop newentry\nset check_condition \"number\" 0\nset check_method \"1\" 0\n"
                + "set condition_value1 \"A001\" 0\nitem toolbarap btn_save\nquit\n");
        // Only output after the save click is searched for the success message; the full output is
        // given as the failure message.
        assertTrue(out.substring(out.indexOf("> item toolbarap btn_save")).contains("success: 保存成功。"), out);
    }

    @Test
    void aNewTemplateIsSavedFromItsDesignPageWithTheTypedCellsAndReopensWithThem() throws Exception {
        // Seeds a model, a model permission entry for user 1 and one template catalog, the tree
        // node selected next.
        String seed = "{\"bcm_model\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Group model\", \"reporttype\": \"1\"}],"
                + "\"bcm_modelperm\": [{\"id\": 2, \"model\": {\"id\": 1}, \"modelpermentry\": [{\"eusers\": 1}]}],"
                + "\"bcm_templatecatalog\": [{\"id\": 7000000001, \"model\": {\"id\": 1}, \"number\": \"C1\", \"name\": \"Monthly\","
                + " \"parent\": 0, \"catalogtype\": \"0\"}]}";
        // Adds a template in the catalog, fills and confirms its number, name and type, types one
        // cell on the style tab, saves, closes, then reopens the saved template from list row 0.
        String out = start(seed, "open TemplateListPlugin KEY_MODEL_ID=\"1\"\nnode treeviewap 7000000001\n"
                + "item toolbarap btn_addcustomtemplate\nset number \"CF\"\nset name \"Cash flow\"\nset templatetype \"0\"\nop confirm\n"
                + "tab tab_view tab_style\nspread template_spread updateValue {\"values\":[{\"r\":1,\"c\":1,\"v\":\"Operating cash\"}]}\n"
                + "item toolbarap btn_save\nclose\nlink billlistap 0 number\nquit\n");
        String save = out.substring(out.indexOf("> item toolbarap btn_save"));
        assertTrue(out.contains("form shown: bcm_multiviewtemplate"), out);
        assertTrue(save.contains("success: 保存成功。"), save);
        String reopened = out.substring(out.indexOf("> link billlistap 0 number"));
        // Captures the base64 characters that follow the setSpreadJson marker in the output of the
        // reopen.
        Matcher sheet = Pattern.compile("template_spread.setSpreadJson\\[base64([A-Za-z0-9+/=]*)").matcher(reopened);
        assertTrue(sheet.find(), reopened);
        // The captured text is decoded from base64 and gunzipped; the \A delimiter makes next()
        // return the whole stream, whose JSON must hold the typed cell value, so the cell survived
        // the save and the reopen.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(sheet.group(1))))) {
            Scanner json = new Scanner(in, "UTF-8").useDelimiter("\\A");
            assertTrue(json.next().contains("Operating cash"), reopened);
        }
    }

    @Test
    void theExcelClientIsRefusedForWantOfALicenceAndGetsNoModels() throws Exception {
        // The one seeded model is numbered XLM1 so its number showing up anywhere in the output
        // would reveal a leaked model list.
        String out = start("{\"bcm_model\": [{\"id\": 1, \"number\": \"XLM1\", \"shownumber\": \"XLM1\", \"reporttype\": \"1\"}]}",
                "open ExcelSerivce\ntask kd.fi.bcm.formplugin.excel.ExcelSerivce method=getModelList\nquit\n");
        // Both entry points are refused: opening the service as a form and calling its
        // getModelList method as a task.
        assertTrue(out.contains("excel ExcelSerivce: refused: No licence"), out);
        assertTrue(out.contains("excel kd.fi.bcm.formplugin.excel.ExcelSerivce: refused: No licence"), out);
        assertFalse(out.contains("XLM1"), out);
    }
}
