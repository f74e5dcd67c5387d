/*
 * Receives model arrays through updateData overloads, one for each model type; Java picks the
 * overload at compile time from the argument's static array type.
 */
package com.talrivan.interfaces;

import com.talrivan.model.EmailInfo;
import com.talrivan.model.FavoritesInfo;
import com.talrivan.model.FriendInfo;
import com.talrivan.model.InappProduct;
import com.talrivan.model.MeditationInfo;
import com.talrivan.model.MemberInfo;
import com.talrivan.model.PhotoGalleryInfo;
import com.talrivan.model.ProfileInfo;
import com.talrivan.model.SpotlightInfo;

public interface IUpdateData {

    void updateData(MemberInfo[] membersInfo);

    /**
     * This is the only overload that takes two arrays. A lone null argument would match every
     * single-array overload, so that call is ambiguous and will not compile.
     */
    void updateData(FriendInfo[] friendsOnline, FriendInfo[] friendsOffline);

    void updateData(PhotoGalleryInfo[] photoGalleryInfo);

    void updateData(EmailInfo[] emailInfo);

    void updateData(ProfileInfo[] profileInfo);

    void updateData(FavoritesInfo[] favoritesInfo);

    void updateData(InappProduct[] inappProducts);

    void updateData(MeditationInfo[] meditationInfo);

    void updateData(SpotlightInfo[] spotlightInfo);

}
