/*
 * Builds a help form. The constructor reads a title and a help string from the /help.bin resource
 * as two modified-UTF strings. It then appends either the title followed by a fixed guide to the
 * menu and in-game keys, or the help string alone. The back command puts the given canvas back on
 * the display.
 */
package app.game;

import Engine.Midlet;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HelpForm extends Form implements CommandListener {
    public Command backCommand = new Command("返回", Command.BACK, 2);
    public String helpText;
    public String title;
    Engine.GameCanvas parentScreen;

    public HelpForm(Engine.GameCanvas parentScreen, boolean full) {
        super("");
        this.parentScreen = parentScreen;
        this.setCommandListener(this);
        this.addCommand(this.backCommand);
        // A missing or short resource is only printed, and title and helpText then stay null.
        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/help.bin");
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            this.title = dataInputStream.readUTF();
            this.helpText = dataInputStream.readUTF();
            dataInputStream.close();
        } catch (Exception e) {
            System.out.println("help: " + e);
        }
        // full selects the key guide; otherwise only the text read from the resource is shown.
        if (full) {
            super.append(new StringBuffer().append(this.title)
                    .append("\n操作说明")
                    .append("\n菜单界面")
                    .append("\n方向键左：\n菜单指令向左移动")
                    .append("\n方向键右：\n菜单指令向右移动")
                    .append("\n右软键：\n菜单/确定")
                    .append("\n左软键：\n返回")
                    .append("\n游戏中界面")
                    .append("\n导航键上： \n光标向上移动")
                    .append("\n导航键下： \n光标向下移动")
                    .append("\n导航键左： \n光标向左移动")
                    .append("\n导航键右： \n光标向右移动")
                    .append("\n导航键中： \n确定键")
                    .append("\n数字键0：\n查看物品")
                    .toString());
        } else {
            super.append(this.helpText);
        }
    }

    public void commandAction(Command c, Displayable s) {
        if (c == this.backCommand) {
            // The Display of Midlet.instance is switched back to the canvas passed to the
            // constructor.
            Display.getDisplay(Midlet.instance).setCurrent(this.parentScreen);
        }
    }
}
