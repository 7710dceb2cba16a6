/*
 * A caller application outside the library's packages that turns the library on through
 * @EnableIgniteEx.
 */
package demo.caller;

import line.thearchy.igniteEx.ignite.start.EnableIgniteEx;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@EnableIgniteEx
public class CallerApp {
}
