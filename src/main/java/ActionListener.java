/**
 * Receives the FormPanel row that was activated (OK, soft-left or a tap), or the form's back
 * button on soft-right.
 */
interface ActionListener {
    /**
     * One call per activation; a row and the back button both arrive as s.
     */
    void handleAction(Sprite s);
}
