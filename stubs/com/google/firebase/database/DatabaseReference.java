/*
 * Replacement for the hosted Firebase realtime database (see FirebaseDatabase): a place in the
 * one tree of this process.
 */
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    String getPath() {
        return path;
    }

    /**
     * pathString may hold several keys, as "a/b".
     */
    public DatabaseReference child(String pathString) {
        // Only outer slashes are stripped here; Firebase also rejects paths holding '.', '#', '$',
        // '[' or ']'.
        String child = pathString.replaceAll("^/+|/+$", "");
        return new DatabaseReference(database, path.isEmpty() ? child : path + "/" + child);
    }

    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * null deletes, as removeValue does.
     */
    public void setValue(Object value) {
        // Writes at once and returns nothing; Firebase's setValue and removeValue return a Task.
        database.write(path, value);
    }

    public void removeValue() {
        database.write(path, null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unlisten(this, listener);
    }
}
