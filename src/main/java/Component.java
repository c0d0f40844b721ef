/**
 * Keeps a static singly linked list of registered components, newest at the head, so stopAll can
 * call stop on each; the playback methods here do nothing.
 */
public abstract class Component {
    static void register(Component component) {
        component.next = Component.head;
        head = component;
    }
    static void stopAll() {
        for (Component component = head; component != null; component = component.next) {
            component.stop();
        }
    }
    public void setLoopCount(int key) {}
    public void setVolume(int key) {}
    public void setChannelVolume(int x, int y) {}
    public void play() {}
    public void stop() {}
    private Component next;
    private static Component head;
}
