/*
 * Wraps the folder tree in display nodes: a node of type 0 stands for a folder and a node of type
 * 1 for a single document. A folder node shares its documents and folders lists with the wrapped
 * Folder, and getChildren builds child nodes from those lists, sorted by lowercase name.
 * addFolder, removeChild and rename change both the model and the database through Folder,
 * Document and AppGlobals.database, then keep children sorted. findChild searches either the
 * direct children or the whole subtree breadth-first, and AppGlobals.rootNode answers root-id
 * lookups.
 */
package app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.data.AppGlobals;
import app.data.db.DbSchema;

import java.util.ArrayList;
import java.util.Collections;

public class FolderNode implements Parcelable {
    public static final Creator<FolderNode> CREATOR = new Creator<FolderNode>() {

        @Override
        public FolderNode createFromParcel(Parcel in) {
            return new FolderNode(in);
        }

        @Override
        public FolderNode[] newArray(int size) {
            return new FolderNode[size];
        }
    };

    public ArrayList<Document> documents;
    public ArrayList<Folder> folders;
    public Folder folder;

    /**
     * 0 marks a folder node and 1 a document node. isFolder and isDocument test exactly these
     * values, so any other value makes a node neither.
     */
    public byte type;
    public ArrayList<FolderNode> children;


    /* Create a Folder node */
    public FolderNode(Folder folder) {
        this.folder = folder;
        this.type = 0;

        // The lists are taken by reference, so later changes to the folder's documents or
        // subFolders show up in this node. A null list is replaced here by a new empty one that
        // the folder does not see.
        this.documents = this.folder.documents;
        if (this.documents == null) this.documents = new ArrayList<>();

        this.folders = this.folder.subFolders;
        if (this.folders == null) this.folders = new ArrayList<>();

        this.children = new ArrayList<>();
    }

    /* Create a Document node */
    public FolderNode(Document document) {
        this.documents = new ArrayList<>();
        this.type = 1;

        this.documents.add(document);
        this.folders = new ArrayList<>();
        // Requires AppGlobals.rootNode to be set. A document node made this way points at the root
        // folder, whichever folder actually holds the document.
        this.folder = AppGlobals.rootNode.folder;

        this.children = new ArrayList<>();
    }

    public FolderNode(Document document, Folder rootFolder) {
        this.documents = new ArrayList<>();
        this.type = 1;

        this.documents.add(document);
        this.folders = new ArrayList<>();
        // getChildren uses this form so that each document node points at the folder containing
        // it.
        this.folder = rootFolder;

        this.children = new ArrayList<>();
    }

    // Parcelable Implementation
    public FolderNode(Parcel in) {
        // The order must match writeToParcel: documents, folders, folder, type, then children.
        this.documents = in.createTypedArrayList(Document.CREATOR);
        this.folders = in.createTypedArrayList(Folder.CREATOR);

        this.folder = in.readParcelable(Folder.class.getClassLoader());
        this.type = in.readByte();
        this.children = in.createTypedArrayList(FolderNode.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.documents);
        dest.writeTypedList(this.folders);

        dest.writeParcelable(this.folder, 0);
        dest.writeByte(this.type);
        dest.writeTypedList(this.children);
    }

    /**
     * Compares lowercased names, so "apple" sorts before "Banana". A plain compareTo would put
     * "Banana" first, because uppercase letters have lower code points.
     */
    public static int compareByName(FolderNode o1, FolderNode o2) {
        return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
    }

    /**
     * Does nothing on a document node. Otherwise it links the new folder to this folder, inserts
     * its row, builds a node with its children, and adds that node to children in sorted position.
     */
    public void addFolder(Context ctx, Folder newFolder) {
        if (this.isDocument()) return;

        newFolder.parentId = this.folder.id;
        this.folder.subFolders.add(newFolder);
        // subFolders is sorted case-sensitively by FolderComparator, while children are sorted
        // case-insensitively by compareByName, so the two orders can differ for mixed-case names.
        Collections.sort(this.folder.subFolders, new FolderComparator(this.folder));
        this.folders = this.folder.subFolders;
        // Only the row is written, with no cascading. save replaces UNSAVED_ID with the generated
        // id.
        newFolder.save(ctx, Boolean.FALSE, Boolean.FALSE);

        FolderNode node = new FolderNode(newFolder);
        node.getChildren();
        this.children.add(node);
        Collections.sort(this.children, FolderNode::compareByName);
    }

    /**
     * Returns null for a document node, or for a position at or past the end of children.
     * Otherwise it deletes what the removed node stands for and returns that node.
     */
    public FolderNode removeChild(int position) {
        if (this.isDocument()) return null;

        if (position >= children.size()) return null;

        FolderNode removedChild = this.children.remove(position);
        if (removedChild.isDocument()) {
            // Deletes the document, then drops the entry with the same id from documents, which is
            // the folder's own list whenever the folder had one.
            removedChild.documents.get(0).delete();
            for (int i = 0; i < this.documents.size(); i++) {
                if (this.documents.get(i).id.equals(removedChild.documents.get(0).id)) {
                    this.documents.remove(i);
                    break;
                }
            }
        } else {
            for (int i = 0; i < this.folder.subFolders.size(); i++) {
                if (this.folder.subFolders.get(i).id.equals(removedChild.folder.id)) {
                    if (i < this.folder.subFolders.size()) {
                        Folder removedFolder = this.folder.subFolders.remove(i);
                        // the root folder is never deleted from the database
                        if (!removedFolder.id.equals(DbSchema.rootId)) {
                            // Deletes the document records first, then the folder rows of the
                            // whole subtree, and then empties the lists. Because the node's lists
                            // are these same objects, the returned node shows no contents either.
                            removedFolder.deleteDocuments();
                            AppGlobals.database.deleteFolderTree(removedFolder.id);
                            removedFolder.subFolders.clear();
                            removedFolder.subFolders = null;
                            removedFolder.documents.clear();
                            removedFolder.documents = null;
                        }
                    }

                    this.folders = this.folder.subFolders;
                    break;
                }
            }
        }

        return removedChild;
    }

    public Integer getFolderCount() {
        return folders.size();
    }

    public Integer getChildCount() {
        return children.size();
    }

    /**
     * Reuses children when its size equals the number of subfolders plus documents, and rebuilds
     * the list otherwise. Example: a folder with 2 documents and 1 subfolder expects 3 children.
     * If a document is added to documents without a matching node, the count is 3 against 4 and
     * the list is rebuilt.
     */
    public ArrayList<FolderNode> getChildren() {
        if (this.children == null) {
            this.children = new ArrayList<>();
        }
        if (this.children.size() == getFolderCount() + this.documents.size()) {
            return this.children;
        }

        ArrayList<FolderNode> nodes;
        // For a document node, a one-element list is returned without being stored in children, so
        // each call builds it again.
        if (isDocument()) {
            nodes = new ArrayList<>();
            nodes.add(new FolderNode(this.documents.get(0)));
        } else {
            int i;
            nodes = new ArrayList<>();

            for (i = 0; i < this.documents.size(); i++)
                nodes.add(new FolderNode(this.documents.get(i), this.folder));

            for (i = 0; i < this.folders.size(); i++) {
                FolderNode node = new FolderNode(this.folders.get(i));
                // Each subfolder node builds its own children first, so a single call materializes
                // the whole subtree below this node.
                node.getChildren();
                nodes.add(node);
            }

            Collections.sort(nodes, (o1, o2) -> o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase()));
            this.children = nodes;
        }

        return nodes;
    }

    /**
     * Looks up a node by database id. Folders are searched first, and a folder hit is returned at
     * once. Documents are checked only when checkDocuments is set and no folder matched. The type
     * checks keep a folder and a document that share an id apart. The non-recursive path scans
     * only children that are already built. The recursive path calls getChildren and walks the
     * subtree breadth-first, expanding only folder nodes.
     */
    public FolderNode findChild(Integer fileId, boolean isRecursive, boolean checkFolders, boolean checkDocuments) {
        FolderNode folderNode = null;

        if (checkFolders) {
            // The root id maps to AppGlobals.rootNode wherever the search starts.
            if (fileId.equals(DbSchema.rootId)) {
                folderNode = AppGlobals.rootNode;
            } else if (!isRecursive) {
                for (int i = 0; i < getChildCount(); i++) {
                    FolderNode child = this.children.get(i);
                    if (child.getId().equals(fileId) && child.isFolder()) {
                        folderNode = child;
                        break;
                    }
                }
            } else {
                ArrayList<FolderNode> queue = new ArrayList<>(getChildren());
                while (queue.size() > 0) {
                    FolderNode front = queue.remove(0);

                    if (front.getId().equals(fileId) && front.isFolder()) {
                        folderNode = front;
                        break;
                    } else if (front.isFolder()) {
                        queue.addAll(front.getChildren());
                    }
                }
            }
        }

        if (!checkDocuments || folderNode != null) return folderNode;

        FolderNode documentNode = null;

        if (!isRecursive) {
            for (int i = 0; i < getChildCount(); i++) {
                FolderNode child = this.children.get(i);
                if (child.getId().equals(fileId) && child.isDocument()) {
                    documentNode = child;
                    break;
                }
            }
        } else {
            ArrayList<FolderNode> nodes = new ArrayList<>(getChildren());

            while (nodes.size() > 0) {
                FolderNode front = nodes.remove(0);
                if (front.getId().equals(fileId) && front.isDocument()) {
                    documentNode = front;
                    break;
                } else if (front.isFolder()) {
                    nodes.addAll(front.getChildren());
                }
            }
        }

        return documentNode;
    }

    public Boolean isFolder() {
        return this.type == 0;
    }

    public Boolean isDocument() {
        return this.type == 1;
    }

    // get the FolderNode's database id
    public Integer getId() {
        if (isFolder()) return this.folder.id;
        else if (this.documents.size() > 0) return this.documents.get(0).id;

        // Returns -1 for a document node that holds no document; getName returns an empty string
        // in the same case.
        return -1;
    }

    public String getName() {
        if (isFolder()) return this.folder.name;
        else if (documents.size() > 0) return this.documents.get(0).name;

        return "";
    }

    /**
     * Renames the child at position. Its id is used to find the matching entry in documents when
     * ofType is 1, or in folders when ofType is 0, and only that record is saved. An empty newName
     * keeps the old name but still saves. children is re-sorted by lowercase name in every case,
     * even when no entry matches.
     */
    public void rename(Context ctx, String newName, int position, byte ofType) {
        FolderNode fileNode = this.children.get(position);
        Integer fileId = fileNode.getId();
        int i;

        if (ofType == 1) {
            i = 0;
            while (i < this.documents.size()) {
                if (this.documents.get(i).id.equals(fileId)) {
                    Document document = this.documents.get(i);
                    if (!newName.isEmpty()) {
                        document.name = newName;
                    }
                    document.save(ctx, Boolean.FALSE);
                    Collections.sort(this.children, (o1, o2) -> o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase()));
                    return;
                } else {
                    i++;
                }
            }
        } else if (ofType == 0) {
            i = 0;
            while (i < this.folders.size()) {
                if (this.folders.get(i).id.equals(fileId)) {
                    Folder subFolder = this.folders.get(i);
                    if (!newName.isEmpty()) {
                        subFolder.name = newName;
                    }
                    subFolder.save(ctx, Boolean.FALSE, Boolean.FALSE);
                    Collections.sort(this.children, (o1, o2) -> o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase()));
                    return;
                } else {
                    i++;
                }
            }
        }

        Collections.sort(this.children, (o1, o2) -> o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase()));
    }
}
