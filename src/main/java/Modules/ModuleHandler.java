package Modules;

/**
 * ModulenachrichtenEmpfänger
 */
public interface ModuleHandler
{
    /**
     * Nachricht vom Modul erhalten
     * @param message Nachricht
     */
    public void message(String message);
}
