/*
 * Saves and restores a set of completed file names and a queue of PendingScore name and score
 * pairs through custom serialization. Both fields are transient, so only what writeObject writes
 * is stored: a version byte, a name count and the names, then a queue size and each name with its
 * score. readObject accepts versions 1 and 2 and leaves both collections empty for any other
 * version.
 */
package com.bradeno.kotor;

import app.kotor.bridge.PendingScore;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class GameProgress implements Serializable {
    private static final long serialVersionUID = 6699250902533478589L;
    public transient HashSet completedFiles = new HashSet();
    public transient LinkedList fileEntries = new LinkedList();

    /**
     * Both collections are rebuilt first because transient fields are not restored; this also
     * gives an unknown version empty state instead of null fields.
     */
    private void readObject(ObjectInputStream ois) throws IOException {
        completedFiles = new HashSet();
        fileEntries = new LinkedList();
        int versionCode = ois.readUnsignedByte();
        if (versionCode == 1 || versionCode == 2) {
            // Version 1 kept the completed-file count in one byte; version 2 keeps a full int.
            int numCompFiles = versionCode == 1 ? ois.readUnsignedByte() : ois.readInt();
            for (int i = 0; i < numCompFiles; i++) {
                String filename = ois.readUTF();
                completedFiles.add(filename);
            }
            // The queue layout is the same in both versions: an int count, then a UTF name and a
            // long score per entry.
            int queueSize = ois.readInt();
            for (int i = 0; i < queueSize; i++) {
                PendingScore score = new PendingScore();
                score.name = ois.readUTF();
                score.score = ois.readLong();
                fileEntries.add(score);
            }
        }
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        int versionCode = 2;
        // New data is always written as version 2, so the name count that follows is a full int.
        oos.writeByte(versionCode);
        int numCompFiles = completedFiles.size();
        oos.writeInt(numCompFiles);
        Iterator iter = completedFiles.iterator();
        while (iter.hasNext()) {
            // Each entry must be a String; any other element type throws ClassCastException here.
            String filename = (String) iter.next();
            oos.writeUTF(filename);
        }
        int queueSize = fileEntries.size();
        oos.writeInt(queueSize);
        iter = fileEntries.iterator();
        while (iter.hasNext()) {
            PendingScore score = (PendingScore) iter.next();
            oos.writeUTF(score.name);
            oos.writeLong(score.score);
        }
    }
}
