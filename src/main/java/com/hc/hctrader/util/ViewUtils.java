/*
 * Helpers for detaching a view from its parent and cutting a bitmap into a grid of tiles.
 * loadPortraitTile uses the grid to take one tile from an 8 by 3 portrait sheet and frees the
 * rest.
 */
package com.hc.hctrader.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lk.jgjtrader.R;

import java.util.ArrayList;
import java.util.List;

public class ViewUtils{
	
	public static View detachFromParent(View view){
		ViewParent parent = view.getParent();
		if(parent instanceof ViewGroup){
			((ViewGroup)parent).removeView(view);
		}
		return view;
	}
	
	/**
	 * Tiles come in row-major order, and each tile's width and height are truncated. For example,
	 * a width of 805 split 8 ways gives 100-pixel tiles, and the last 5 columns of pixels are
	 * dropped.
	 */
	public static ArrayList<Bitmap> splitBitmap(Bitmap bitmap, int x, int y) {
		int capacity = x * y;
		ArrayList<Bitmap> pieces = new ArrayList<>(capacity);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		double xDouble = 1.0 * width / x;
		double yDouble = 1.0 * height / y;
		for (int i = 0; i < y; i++) {
			for (int j = 0; j < x; j++) {
				int xValue = (int) (j * xDouble);
				int yValue = (int) (i * yDouble);
				pieces.add(Bitmap.createBitmap(bitmap, xValue, yValue, (int) xDouble, (int) yDouble));
			}
		}
		return pieces;
	}

	/**
	 * 加载头像
	 * @param resources resources
	 * @param index 头像索引，超出范围时取第一个
	 * @return  头像位图
	 */
	public static Bitmap loadPortraitTile(Resources resources, int index) {
		Bitmap bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_head_portrait);
		ArrayList<Bitmap> pieces = splitBitmap(bitmap, 8, 3);
		// An index of 24 or more falls back to tile 0. Removing the chosen tile first keeps it out
		// of recycleAll, so the returned bitmap stays usable.
		Bitmap piece = pieces.remove(index >= pieces.size() ? 0 : index);
		recycleAll(pieces);
		bitmap.recycle();
		return piece;
	}

	public static void recycleAll(List<Bitmap> bitmaps) {
		for (Bitmap bitmap : bitmaps) {
			bitmap.recycle();
		}
	}
}
