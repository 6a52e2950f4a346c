/*
 * Moves the picked folders and documents into another folder chosen from a list. onCreate reads
 * the items and finds their current parent in the global tree, then walks the tree breadth first
 * to build the allowed targets. A tap calls moveTo, which takes each item out of the parent's
 * lists, re-parents and saves it, adds it to the target, and has both nodes rebuild their children
 * before finishing.
 */
package com.ellatia.mainscanner.activity.fm;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ellatia.mainscanner.R;

import java.util.ArrayList;

import app.data.AppGlobals;
import app.model.Document;
import app.model.Folder;
import app.model.FolderNode;

/**
 * Lists the folders that the items in `moving` may go to (not a moved folder nor anything in it)
 * and moves them from the folder `from_id` to the one picked, in the database and in the tree.
 */
public class MoveItemsActivity extends AppCompatActivity {

    /**
     * The nodes passed in the moving extra. They are matched to the tree's folders and documents
     * by id, not by reference.
     */
    public ArrayList<FolderNode> moving;
    public FolderNode fromNode;
    public ArrayList<FolderNode> targets = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_items);

        // Loads the global tree if it is not there yet, because every lookup below needs it. A
        // missing from_id falls back to 0.
        if (AppGlobals.rootNode == null) AppGlobals.init(this);
        moving = getIntent().getParcelableArrayListExtra("moving");
        fromNode = AppGlobals.rootNode.findChild(getIntent().getIntExtra("from_id", 0), true, true, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.move_items_title);
        setSupportActionBar(toolbar);

        // Every folder from the root down, leaving out the moved folders and their subtrees
        ArrayList<String> names = new ArrayList<>();
        ArrayList<FolderNode> queue = new ArrayList<>();
        queue.add(AppGlobals.rootNode);
        // Breadth first: remove(0) takes the oldest entry, so the list runs level by level from
        // the root. A skipped moved folder never has its children queued, so its whole subtree is
        // left out.
        while (queue.size() > 0) {
            FolderNode folder = queue.remove(0);
            if (isMoved(folder)) continue;
            targets.add(folder);
            names.add(folder.getName());
            for (FolderNode child : folder.getChildren()) {
                // Only folders are queued, so a document can never be a target.
                if (child.isFolder()) queue.add(child);
            }
        }

        ListView listView = findViewById(R.id.listView_folders);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // targets and names are filled in the same order, so a list position picks the matching
        // node.
        listView.setOnItemClickListener((parent, view, position, id) -> moveTo(targets.get(position)));
    }

    public boolean isMoved(FolderNode folder) {
        for (FolderNode node : moving) {
            if (node.isFolder() && node.getId().equals(folder.getId())) return true;
        }
        return false;
    }

    public void moveTo(FolderNode target) {
        for (FolderNode node : moving) {
            if (node.isFolder()) {
                // The parent is searched by index so the match can be removed in place; break
                // stops after the first match.
                for (int i = 0; i < fromNode.folder.subFolders.size(); i++) {
                    Folder folder = fromNode.folder.subFolders.get(i);
                    if (folder.id.equals(node.getId())) {
                        fromNode.folder.subFolders.remove(i);
                        // Each item is re-parented and saved before it is added to the target, one
                        // database write per item.
                        folder.parentId = target.folder.id;
                        folder.save(this, Boolean.FALSE, Boolean.FALSE);
                        target.folder.subFolders.add(folder);
                        break;
                    }
                }
            } else {
                for (int i = 0; i < fromNode.documents.size(); i++) {
                    Document document = fromNode.documents.get(i);
                    if (document.id.equals(node.getId())) {
                        fromNode.documents.remove(i);
                        document.parentId = target.folder.id;
                        document.save(this, Boolean.FALSE);
                        target.documents.add(document);
                        break;
                    }
                }
            }
        }
        // Both folders list their children again
        fromNode.folders = fromNode.folder.subFolders;
        target.folders = target.folder.subFolders;
        // children is cleared before getChildren is called, so each node's list is built again
        // from the updated folder and document lists.
        fromNode.children.clear();
        target.children.clear();
        fromNode.getChildren();
        target.getChildren();
        // No result is set; the move is held in the shared tree and in the database.
        finish();
    }
}
