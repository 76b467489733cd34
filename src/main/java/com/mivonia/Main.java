package com.mivonia;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

public class Main {
    public static void main(String[] args){

        obj();

    }

    public static void obj() {//reads .obj file
        JFileChooser fileChooser = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());//defines the file chooser
        fileChooser.setDialogTitle("Select a .obj file"); //title
        fileChooser.setAcceptAllFileFilterUsed(false);

        //only allow .obj files
        FileNameExtensionFilter restrict = new FileNameExtensionFilter("Only .obj files", "obj");
        fileChooser.addChoosableFileFilter(restrict);

        int response = fileChooser.showOpenDialog(null);//returns an int noting whether the user has accepted or not
        // Cancel or error returns before any output file is created.
        if (response != JFileChooser.APPROVE_OPTION) {return;}//if the user has not picked a file, exit the method
        System.out.println("Parsing " + fileChooser.getSelectedFile().getAbsoluteFile());//gets the .obj file path
        File inputFile = fileChooser.getSelectedFile().getAbsoluteFile();//selects the .obj

        String fileLoc = fileChooser.getSelectedFile().getAbsolutePath();//gets the path name
        // Scans from the end so only the last '.' is replaced, e.g. /home/a.b/cube.obj becomes
        // /home/a.b/cube.h. If there is no '.' after the first character, fileLoc is left
        // unchanged.
        for(int i = fileLoc.length()-1; i > 0; i--) {
            if(fileLoc.charAt(i) == '.') {
                fileLoc = fileLoc.substring(0,i); //deletes the .obj from the end of the file
                fileLoc += ".h"; //adds a .h to the end, making a new file
                break;
            }
        }

        FileWriter outFile;
        try {
            outFile = new FileWriter(fileLoc);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        List<Double[]> vertex = new ArrayList<>();
        List<Double[]> normals = new ArrayList<>();
        List<Integer[]> faces = new ArrayList<>();
        List<Integer> normalIndexes = new ArrayList<>();
        // Starts at 3 so the faces array always has at least three columns. It can only grow to 4,
        // since larger faces throw.
        int maxFaceEdges = 3;//maximum number of edges in a face

        // Both the writer and the scanner are closed however the try ends, also when a face throws.
        try (outFile; Scanner sc = new Scanner(inputFile)) {

            while (sc.hasNextLine()) {
                String line = sc.nextLine();

                if (line.startsWith("v ")) { //vertices
                    // Expects single spaces between fields. A double space yields an empty token
                    // and Double.parseDouble throws. Only the first three values are read, so an
                    // optional w is ignored.
                    String[] v = line.split(" ");
                    Double[] vertexArray = new Double[3];

                    for (int i = 0; i < 3; i++) {
                        vertexArray[i] = Double.parseDouble(v[i+1]);
                    }

                    vertex.add(vertexArray);
                }
                else if (line.startsWith("vn ")) { //normals
                    String[] v = line.split(" ");
                    Double[] normalsArray = new Double[3];

                    for (int i = 0; i < 3; i++) {
                        normalsArray[i] = Double.parseDouble(v[i+1]);
                    }

                    normals.add(normalsArray);
                }
                else if (line.startsWith("f ")) { //faces
                    String[] v = line.split(" ");
                    // A face needs at least three entries, or the writing loops below index past
                    // its end.
                    int currEdgeCount = v.length - 1;//because the first element in the array is the string "f"
                    // Faces are checked before being stored. This is thrown out of obj() because
                    // only IOException is caught, and by then the .h file has already been
                    // created.
                    if(currEdgeCount > 4) {
                        throw new IllegalArgumentException("There are edges with more than 4 sides!");
                    }

                    if(currEdgeCount > maxFaceEdges) {
                        maxFaceEdges = currEdgeCount;
                    }

                    // Sized to this face's own entry count, so a triangle stays length 3 even when
                    // maxFaceEdges becomes 4.
                    Integer[] facesArray = new Integer[currEdgeCount];

                    for (int i = 0; i < currEdgeCount; i++) {//iterates through the face's entries and adds their vertex indexes to facesArray
                        String[] faceParams = v[i+1].split("/");

                        // Keeps the OBJ vertex index as written, so output indices are 1-based.
                        // Texture and normal parts after '/' are dropped here.
                        facesArray[i] = Integer.valueOf(faceParams[0]);
                    }

                    faces.add(facesArray);

                    //the normal index of the face is taken from its first vertex entry, 0 when it has none
                    String[] firstParams = v[1].split("/");
                    normalIndexes.add(firstParams.length > 2 ? Integer.valueOf(firstParams[2]) : 0);
                }
            }

            //writes the vertices
            outFile.append("const double vertex[");
            outFile.append(String.valueOf(vertex.size()));
            outFile.append("][3] PROGMEM = {");
            for(int i = 0; i < vertex.size(); i++) {
                outFile.append("{");
                // Double.toString may produce forms like 1.0E-5, which is also a valid C literal.
                outFile.append(String.valueOf(vertex.get(i)[0]));
                outFile.append(",");
                outFile.append(String.valueOf(vertex.get(i)[1]));
                outFile.append(",");
                outFile.append(String.valueOf(vertex.get(i)[2]));
                outFile.append("}");
                // Writes commas only between rows, so no trailing comma is left before the closing
                // brace.
                if(i != vertex.size()-1) {
                    outFile.append(",");
                }
            }
            outFile.append("}; \n");

            //writes the normals
            outFile.append("const double normals[");
            outFile.append(String.valueOf(normals.size()));
            outFile.append("][3] PROGMEM = {");
            for(int i = 0; i < normals.size(); i++) {
                outFile.append("{");
                outFile.append(String.valueOf(normals.get(i)[0]));
                outFile.append(",");
                outFile.append(String.valueOf(normals.get(i)[1]));
                outFile.append(",");
                outFile.append(String.valueOf(normals.get(i)[2]));
                outFile.append("}");
                if(i != normals.size()-1) {
                    outFile.append(",");
                }
            }
            outFile.append("}; \n");

            //writes the faces
            outFile.append("const uint16_t faces[");
            outFile.append(String.valueOf(faces.size()));
            outFile.append("][");
            outFile.append(String.valueOf(maxFaceEdges));
            outFile.append("] PROGMEM = {");
            if(maxFaceEdges == 3) {//if there is a max of three edges in any of the faces
                for(int i = 0; i < faces.size(); i++) {//writes open bracket, current face, closing bracket, and a comma between faces
                    outFile.append("{");
                    outFile.append(String.valueOf(faces.get(i)[0]));
                    outFile.append(",");
                    outFile.append(String.valueOf(faces.get(i)[1]));
                    outFile.append(",");
                    outFile.append(String.valueOf(faces.get(i)[2]));
                    outFile.append("}");
                    if(i != faces.size()-1) {
                        outFile.append(",");
                    }
                }
            }
            else {//if there is at least one face with four edges
                //writes the array with padding (0's)
                for(int i = 0; i < faces.size(); i++) {
                    //writes open bracket, current face, closing bracket, and a comma between faces
                    outFile.append("{");
                    outFile.append(String.valueOf(faces.get(i)[0]));
                    outFile.append(",");
                    outFile.append(String.valueOf(faces.get(i)[1]));
                    outFile.append(",");
                    outFile.append(String.valueOf(faces.get(i)[2]));
                    outFile.append(",");
                    if(faces.get(i).length == 4) {
                        outFile.append(String.valueOf(faces.get(i)[3]));
                    }
                    else {
                        // Triangles in a mixed mesh are padded to four entries. OBJ indices start
                        // at 1, so 0 is never a real vertex index.
                        outFile.append("0");
                    }
                    outFile.append("}");

                    if(i != faces.size()-1) {
                        outFile.append(",");
                    }
                }
            }
            outFile.append("};\n");

            //writes the normal indexes
            outFile.append("const uint16_t normalIndexes[");
            outFile.append(String.valueOf(normalIndexes.size()));
            outFile.append("] PROGMEM = {");

            for(int i = 0; i < normalIndexes.size(); i++) {
                outFile.append(String.valueOf(normalIndexes.get(i)));
                if(i != normalIndexes.size()-1) {
                    outFile.append(",");
                }
            }
            outFile.append("};");

            // close() flushes the writer. Without it, the appended text may never reach the file.
            outFile.close();
            JOptionPane.showConfirmDialog(null, "Saved to " + fileLoc, "Done!", JOptionPane.DEFAULT_OPTION);
            System.out.println("Done!");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
