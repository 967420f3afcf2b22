/*
 * Shows PackageMetadata as a JTree under a fixed "Package" root. The constructor installs its own
 * model on the tree. loadMetadata clears the previous nodes, adds name, build time, MCU type with
 * three fuse bytes, and one node per image, then expands the rows.
 */
package ru.cymebex.avr.packageinstaller.UI;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

import ru.cymebex.avr.packageinstaller.PackageMetadata;

public class InfoTreeDataAdapter {
    private JTree tree;
    private DefaultTreeModel model;
    private MutableTreeNode root;

    public InfoTreeDataAdapter(JTree tree) {
        this.tree = tree;
        this.root = new DefaultMutableTreeNode("Package");
        this.model = new DefaultTreeModel(root);
        tree.setModel(model);
    }

    public void loadMetadata(PackageMetadata metadata) {
        clear();
        insert(root, "Name: " + metadata.getName());
        // toString() here throws if the build time is null.
        insert(root, "Build: " + metadata.getBuildTime().toString());
        MutableTreeNode mcuroot = insert(root, "MCU");
        insert(mcuroot, "Type: " + metadata.getMcu());
        MutableTreeNode fuse = insert(mcuroot, "Fuse");
        // Two or more uppercase hex digits, e.g. a value of 5 gives "High: 0x05".
        insert(fuse, "High: 0x" + String.format("%02X", metadata.getFuses().getHigh()));
        insert(fuse, "Low: 0x" + String.format("%02X", metadata.getFuses().getLow()));
        insert(fuse, "Extended: 0x" + String.format("%02X", metadata.getFuses().getExtended()));
        MutableTreeNode images = insert(root, "Images");
        for (PackageMetadata.FirmwareImage image : metadata.getImages()) {
            insert(images, image.getType() + ": " + image.getImage());
        }
        // getRowCount is read again on each pass, so rows revealed by expanding an earlier row are
        // expanded as well.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    private MutableTreeNode insert(MutableTreeNode parent, String text) {
        DefaultMutableTreeNode child = new DefaultMutableTreeNode(text);
        // The node is changed directly and the model fires no event; update reloads the model so
        // the view shows such changes.
        parent.insert(child, parent.getChildCount());
        return child;
    }

    public void clear() {
        while (root.getChildCount() > 0) {
            // removeNodeFromParent fires removal events; index 0 is removed until the root has no
            // children.
            model.removeNodeFromParent((MutableTreeNode) root.getChildAt(0));
        }
        model.reload(root);
    }

    public void update() {
        model.reload(root);
    }
}
