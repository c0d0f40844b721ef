public abstract class Component {
    static void register(Component component) {
        component.next = Component.head;
        head = component;
    }
    static void hideAll() {
        for (Component component = head; component != null; component = component.next) {
            component.onHide();
        }
    }
    public void onKeyPressed(int key) {}
    public void onKeyReleased(int key) {}
    public void onPointerMoved(int x, int y) {}
    public void onShow() {}
    public void onHide() {}
    private Component next;
    private static Component head;
}
