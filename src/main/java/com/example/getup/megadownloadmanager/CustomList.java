package com.example.getup.megadownloadmanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter over three parallel lists: row i shows title i, fileSize i and image i, so fileSize and
 * image must hold at least as many entries as title.
 */
public class CustomList extends ArrayAdapter<String> {
    private final Activity context;              //activity used to inflate the rows
    private final ArrayList<String> title;       //titles shown in the list
    private final ArrayList<String> fileSize;    //file sizes shown in the list
    private final ArrayList<Bitmap> image;       //icons shown in the list

    public CustomList(Activity context, ArrayList<String> title, ArrayList<Bitmap> image,ArrayList<String> fileSize) {
        // The row count comes from title alone, through the base ArrayAdapter.
        super(context, R.layout.list_item, title);
        this.context = context;
        this.title = title;
        this.fileSize = fileSize;
        this.image = image;

    }
    //builds the row view for one item
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();          //inflates layout xml into views
        // A new row is inflated on every call; the recycled view passed in is not reused.
        View rowView= inflater.inflate(R.layout.list_item, null, true); //we change how a listview will look like
        TextView txtTitle = rowView.findViewById(R.id.titledonwloadlist);        //view for the title
        TextView txtSize = rowView.findViewById(R.id.filesizedownloadlist);      //view for the file size
        ImageView imageView = rowView.findViewById(R.id.icondownloadlist);      //view for the icon

        txtTitle.setText(title.get(position));                          //get the title with position
        // Sizes are stored as bare numbers and get their unit appended here.
        txtSize.setText(fileSize.get(position) + " Mb     ");           //get the fileSize with position
        imageView.setImageBitmap(image.get(position));                  //get the image with position


        //method return the view for each item in list
        return rowView;
    }
}
