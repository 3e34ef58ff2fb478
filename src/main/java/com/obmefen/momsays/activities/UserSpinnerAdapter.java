/*
 * Spinner adapter over a list of users, where both the closed spinner and its drop-down show a row
 * with the user's name and a circular picture. The picture is the user's thumbnail with the points
 * balance drawn over it, or a drawn initial when there is no thumbnail.
 */
package com.obmefen.momsays.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmefen.momsays.NetworkUtils;
import com.obmefen.momsays.R;
import com.obmefen.momsays.db.TaskManager;
import com.obmefen.momsays.db.dao.UserDAO;

import java.util.ArrayList;

public class UserSpinnerAdapter
extends ArrayAdapter {

        LayoutInflater inflater;
        /**
         * The same list given to the superclass, so positions index both alike.
         */
        ArrayList users;

        public UserSpinnerAdapter(Context context, int resourceId, ArrayList objects, LayoutInflater inflater) {
          super(context, resourceId, objects);
          this.inflater = inflater;
          users = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

          return bindView(position, convertView, parent);

        }

        /**
         * A new row is inflated on every call and convertView is ignored, so no row is reused.
         */
        private View bindView(int position, View convertView, ViewGroup parent) {
            View rowView = inflater.inflate(R.layout.user_spinner_row, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.textViewSpinnerName);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.imageViewSpinnerPic);
            UserDAO userDAO = (UserDAO)users.get(position);
            textView.setText(userDAO.mUser);

            // The balance is looked up for every row shown, but only the thumbnail branch draws
            // it.
            int balance = TaskManager.getPointsBalance(userDAO, getContext());

            if (null != userDAO.mUserThumbnail) {
                Bitmap bitmap = NetworkUtils.bytesToBitmap(userDAO.mUserThumbnail);
                bitmap = NetworkUtils.overlayPointsSign(bitmap, balance, getContext());
                // Circular cropping comes after the overlay, so the points sign is cropped along
                // with the picture.
                bitmap = NetworkUtils.makeCircular(bitmap);
                imageView.setImageBitmap(bitmap);
            } else {
                Bitmap bitmap = NetworkUtils.drawUserInitial(userDAO, getContext());
                bitmap = NetworkUtils.makeCircular(bitmap);
                imageView.setImageBitmap(bitmap);
            }

            return rowView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
              return bindView(position, convertView, parent);
        }

}
