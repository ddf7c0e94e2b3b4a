// Stand-in for the host (playerAnimator): only what the mod calls.
package dev.kosmx.playerAnim.api.firstPerson;

public class FirstPersonConfiguration {
    boolean showRightArm, showLeftArm, showRightItem = true, showLeftItem = true;

    public FirstPersonConfiguration() {}

    public FirstPersonConfiguration(boolean showRightArm, boolean showLeftArm, boolean showRightItem, boolean showLeftItem) {
        this.showRightArm = showRightArm;
        this.showLeftArm = showLeftArm;
        this.showRightItem = showRightItem;
        this.showLeftItem = showLeftItem;
    }

    public boolean isShowRightArm() { return showRightArm; }
    public boolean isShowLeftArm() { return showLeftArm; }
    public boolean isShowRightItem() { return showRightItem; }
    public boolean isShowLeftItem() { return showLeftItem; }
}
