package unnamed;

/** placeholder being written by B1 */
public class HelpMenuController {
}
