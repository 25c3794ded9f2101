/*
 * Builds a text form over the game canvas from two UTF strings read from /help.bin, and returns to
 * that canvas on its back command. With full set it shows the title followed by fixed multi-line
 * text; otherwise it shows only the body.
 */
package game2;

import Engine.GameCanvas;
import Engine.Midlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HelpForm extends Form
    implements CommandListener
{

    public Command backCommand = new Command("\u8FD4\u56DE"  , Command.BACK, 2);
    /**
     * Both commands have the BACK type, but commandAction acts only on backCommand, so choosing
     * this one does nothing.
     */
    public Command dismissCommand = new Command(" ", Command.BACK, 2);
    public String body;
    public String title;
    GameCanvas returnScreen;

    public HelpForm(GameCanvas canvas, boolean full)
    {
        super("");
        returnScreen = canvas;
        setCommandListener(this);
        addCommand(dismissCommand);
        addCommand(backCommand);
        try
        {
            // The resource holds the title and then the body; on a read error, any field not yet
            // read stays null and the error is printed.
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/help.bin"));
            title = input.readUTF();
            body = input.readUTF();
            input.close();
            input = null;
        }
        catch(Exception e) {
            System.out.println("help: " + e);
        }
        if(full)
            append(title + "\n操作说明" + "\n菜单界面" + "\n方向键左（或数字键4）：\n菜单指令向左移动" + "\n方向键右（或数字键6）：\n菜单指令向右移动" + "\n左软键：\n菜单/确定" + "\n右软键：\n返回" + "\n游戏中界面" + "\n导航键上/数字键2： \n光标向上移动" + "\n导航键下/数字键8： \n光标向下移动" + "\n导航键左/数字键4： \n光标向左移动" + "\n导航键右/数字键6： \n光标向右移动" + "\n导航键中/数字键5： \n确定键" + "\n数字键0：\n查看物品");
        else
            append(body);
    }

    public void commandAction(Command c, Displayable d)
    {
        if(c == backCommand)
            Display.getDisplay(Midlet.instance).setCurrent(returnScreen);
    }
}
