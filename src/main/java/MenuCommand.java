import javax.microedition.lcdui.Command;

/**
 * A command of the screen table. flags holds the routing bits (0x400, 0x800) and target the
 * screen or action id; commandAction joins them for handleCommand.
 */
public class MenuCommand extends Command {

	public int flags;
	public int target;

	public MenuCommand(String label, int commandType, int priority,
			int flags, int target) {
		super(label, commandType, priority);
		this.flags = flags;
		this.target = target;
	}
}
