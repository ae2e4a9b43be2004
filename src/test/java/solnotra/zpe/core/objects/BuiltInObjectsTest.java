package solnotra.zpe.core.objects;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.ZPEChildJvm;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The built-in objects as YASS programs reach them: each script runs with zpe -r in a child JVM
 * with a throw-away home. GUI tests need a display (Xvfb), the Database test a PostgreSQL server
 * on 127.0.0.1:5432 with database zpetest owned by user zpe (password zpe).
 */
class BuiltInObjectsTest {

    @TempDir
    Path home;

    /** Runs the script at the permission level; the exit code, a newline, then the output. */
    private String run(String level, String code) throws Exception {
        return ZPEChildJvm.runScript(home, code, "-level", level);
    }

    private static void assertEnds(String expected, String output) {
        assertTrue(output.startsWith("0\n") && output.strip().endsWith(expected.strip()), output);
    }

    @Test
    void valueObjects() throws Exception {
        Files.writeString(home.resolve("r.txt"), "one\ntwo\n");
        String output = run("4", """
                $c = new Converter()
                $d = $c->distance()
                $d->set_value(1, "miles")
                print(new Pair("k", "v"), new Point(3, 4), $d->to_metres())
                $p = new ParserObject()
                $p->set_tokens(["if" => 7])
                $p->read("if x")
                $v = $p->parse()
                print($v->bytecode(), $v->text())
                $r = new TextFileReader("r.txt")
                print($r->read_line(), $r->line_number(), $r->has_next())
                print(new DOM("<p id='a'>Hi</p>")->get_element_by_id("a"))
                $day = new DateObject()
                print($day->date_diff(new DateObject()))
                print(count($day->convert_to_string("SECONDS.MILLISECONDS")))
                $day->date_diff(5)
                """);
        assertTrue(output.contains("[k : v] java.awt.Point[x=3,y=4] 1609.344\n7 if\none 1 true\n{name=>p, attributes=>{id=>a}, children=>[Hi]}\n0\n6\n"), output);
        assertTrue(output.contains("Incorrect data type"), output);
    }

    @Test
    void imageTransformsSavesAndCompares() throws Exception {
        assertEnds("[red=>0, green=>255, blue=>255, alpha=>255] 4 8\ntrue true false", run("4", """
                $img = new ImageObject()
                $img->new_image(4, 8)
                $img->set_pixel(1, 1, [255, 0, 0])
                $img->transform_invert_color()
                print($img->get_pixel(1, 1, true), $img->get_width(), $img->get_height())
                $img->save("a.png")
                $copy = new ImageObject()
                $copy->open("a.png")
                $same = $img->compare($copy)
                $copy->transform_rotate(90)
                $copy->transform_greyscale()
                print($same, string_get_length($img->base64_encode()) > 20, $img->compare($copy))
                """));
        assertTrue(run("1", "$img = new ImageObject()\n$img->open(\"a.png\")\n").contains("permission level of 4"));
    }

    @Test
    void streamReadsAFileAndAnHttpUrl() throws Exception {
        Files.writeString(home.resolve("s.txt"), "abcdef");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            assertEnds("abc 3 true\nhello 104 101", run("4", """
                    $s = new Stream("s.txt")
                    $b = $s->read(3)
                    print($b->to_string(), $b->length(), $s->has_next())
                    $s->close()
                    $h = new Stream("http://127.0.0.1:%d/x")
                    $b = $h->read(5)
                    print($b->to_string(), $b->get(0), $b->to_list()[1])
                    """.formatted(server.getAddress().getPort())));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void socketConnectsAndServesOnLoopback() throws Exception {
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
                try (Socket client = peer.accept()) {
                    return new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                } catch (Exception e) {
                    return e.toString();
                }
            });
            assertEnds("true", run("4", "$s = new Socket()\nprint($s->connect(\"127.0.0.1\", " + peer.getLocalPort() + "))\n$s->write(\"ping\")\n"));
            assertEquals("ping", received.get(10, TimeUnit.SECONDS));
        }
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        CompletableFuture<String> server = CompletableFuture.supplyAsync(() -> {
            try {
                return run("4", "function got($line)\nprint(\"got \" & $line)\nend function\n$s = new Socket()\nprint($s->open(" + port + ", &got))\n");
            } catch (Exception e) {
                return e.toString();
            }
        });
        for (int i = 0; i < 100; i++) {
            try (Socket client = new Socket("127.0.0.1", port); PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
                out.println("hi");
                break;
            } catch (ConnectException notYet) {
                Thread.sleep(100);
            }
        }
        assertEnds("got hi\ntrue", server.get(30, TimeUnit.SECONDS));
    }

    @Test
    void databaseRoundTripOnPostgres() throws Exception {
        try {
            DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/zpetest", "zpe", "zpe").close();
        } catch (Exception noServer) {
            assumeTrue(false, "no PostgreSQL server: " + noServer.getMessage());
        }
        assertEnds("true 1 0 true\n[[name=>Ann, age=>41], [name=>Cy, age=>9]]\ntrue false", run("3", """
                $db = new Database("postgresql", "127.0.0.1", 5432, "zpetest", "zpe", "zpe")
                $db->execute("DROP TABLE IF EXISTS people")
                $db->execute("CREATE TABLE people (name VARCHAR(20) PRIMARY KEY, age INT)")
                $st = $db->prepare("INSERT INTO people (name, age) VALUES (:name, :age)")
                $st->bind(["name" => "Ann", "age" => 41])
                print($db->is_open(), $st->execute(), $st->execute(), $db->get_last_error() != "")
                $db->begin()
                $db->execute("INSERT INTO people (name, age) VALUES (:n, :a)", ["n" => "Bob", "a" => 7])
                $db->rollback()
                $db->begin()
                $db->execute("INSERT INTO people (name, age) VALUES (:n, :a)", ["n" => "Cy", "a" => 9])
                $db->commit()
                print($db->query("SELECT name, age FROM people WHERE age > :min ORDER BY name", ["min" => 1]))
                $db->execute("SELECT nothing FROM nowhere")
                $error = $db->get_last_error() != ""
                $db->close()
                print($error, $db->is_open())
                """));
        assertTrue(run("2", "$db = new Database(\"postgresql\", \"127.0.0.1\", 5432, \"zpetest\", \"zpe\", \"zpe\")\n")
                .contains("permission level of 3"));
    }

    @Test
    void uiWindowWithControls() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        assertEnds("true\ntyped true 3 b", run("4", """
                $ui = new UI()
                print($ui->available())
                $w = $ui->window("Test", 300, 200)
                $v = $w->verticalLayout(4)
                $t = $w->textField()
                $v->add($t)
                $t->set_text("typed")
                $c = $w->checkbox("Tick")
                $c->set_checked(true)
                $s = $w->slider(0, 10, 3)
                $li = $w->listView(["a", "b"])
                $li->select(1)
                $w->label("Hi")->style(["color" => "red", "font-size" => "20"])
                $w->show()
                print($t->text(), $c->checked(), $s->value(), $li->selected_item())
                $ui->stop()
                """));
        assertTrue(run("4", "$w = new UI()->window(\"T\", 100, 100)\n$w->chart(\"pie3d\")\n").contains("chart type must be line, bar or pie"));
    }
}
