package Modules;

import javax.swing.JComponent;

/**
 * Modulinterface
 */
public interface Module
{
    public String getName();
    public JComponent getGuiElement();
    public void addModuleHandler(ModuleHandler handler);
    public void init();
    public void kill();
}
