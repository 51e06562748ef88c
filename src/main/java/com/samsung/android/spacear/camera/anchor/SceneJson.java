/*
 * Saves and loads VizARMetaData as name.json in the app's private files directory. The object is
 * converted to JSON with Gson, and that string is written with Java object serialization. A file
 * can therefore be read back only through the matching ObjectInputStream path, not as plain JSON
 * text.
 */
package com.samsung.android.spacear.camera.anchor;

import android.content.Context;

import com.google.gson.Gson;
import com.samsung.android.arscene.vizar.VizARMetaData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SceneJson implements SceneStorage {
    Context context;
    public SceneJson(Context context) {
        this.context = context;
    }

    @Override
    public VizARMetaData loadScene(String filename) {
        // Must match the path saveScene builds from the same name.
        String path = context.getFilesDir().getAbsolutePath() + "/"+filename+".json";
        VizARMetaData viz_metaData = null;

        try (FileInputStream fin = new FileInputStream(path); ObjectInputStream ois = new ObjectInputStream(fin)) {
            String json = (String) ois.readObject();
            viz_metaData = new Gson().fromJson(json, VizARMetaData.class);
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return viz_metaData;
    }

    @Override
    public void saveScene(VizARMetaData viz_metaData, String filename) {
        String path = context.getFilesDir().getAbsolutePath() + "/"+ filename +".json";
        // Opening the stream truncates any earlier scene with the same name; failures are printed
        // and swallowed, so the caller gets no signal.
        try (FileOutputStream fout = new FileOutputStream(path);
             ObjectOutputStream oos = new ObjectOutputStream(fout)) {
            String json = new Gson().toJson(viz_metaData);
            oos.writeObject(json);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
