/*
 * Holds one audio track's MediaStore fields and loads its album art on request. readFromCursor
 * fills the fields by column position, so the cursor must follow the column order of
 * SONG_PROJECTION or AUDIO_PROJECTION. Album art goes through one ThumbnailLoader shared by all
 * tracks. The flags field keeps two bits: 1 marks the track, and 2 records that art failed to
 * load, so later requests skip the loader. Tracks sort by album ID, then by track number.
 */
package com.gt.android.BTServiceS8;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.provider.MediaStore;

public class MediaTrack implements Comparable<MediaTrack>, ImageSource {

	/**
	 * 音楽 ID のみを返す
	 */
	public static final String[] ID_PROJECTION = new String[] { BaseColumns._ID };

	/**
	 * 音楽のメディア ID とパス、タイトル、アルバム、歌手などの情報を返す
	 */
	public static final String[] SONG_PROJECTION = new String[] {
			BaseColumns._ID, MediaStore.Audio.AudioColumns.DATA,
			MediaStore.Audio.AudioColumns.TITLE,
			MediaStore.Audio.AudioColumns.ALBUM,
			MediaStore.Audio.AudioColumns.ARTIST,
			MediaStore.Audio.AudioColumns.ALBUM_ID,
			MediaStore.Audio.AudioColumns.ARTIST_ID,
			MediaStore.Audio.AudioColumns.DURATION,
			MediaStore.Audio.AudioColumns.TRACK };

	/**
	 * 音楽 ID のみを返す
	 */
	public static final String[] AUDIO_ID_PROJECTION = new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID };

	/**
	 * 音楽のタイトルとメディア ID を返す
	 */
	public static final String[] AUDIO_PROJECTION = new String[] {
			MediaStore.Audio.Playlists.Members.AUDIO_ID,
			MediaStore.Audio.AudioColumns.DATA,
			MediaStore.Audio.AudioColumns.TITLE,
			MediaStore.Audio.AudioColumns.ALBUM,
			MediaStore.Audio.AudioColumns.ARTIST,
			MediaStore.Audio.AudioColumns.ALBUM_ID,
			MediaStore.Audio.AudioColumns.ARTIST_ID,
			MediaStore.Audio.AudioColumns.DURATION,
			MediaStore.Audio.AudioColumns.TRACK };
	// オーディオのメディア ID
	public long trackId;
	// オーディオのメディアストア上のパス
	public String path;
	// オーディオのタイトル
	public String title;
	// アルバム名
	public String albumName;
	// 歌手名
	public String artistName;
	// アルバム ID
	public long albumId;
	// 歌手 ID
	public long artistId;
	// オーディオの長さ(ミリ秒)
	public long duration;
	// 収録曲番号
	public int trackNumber;
	// 選択オプション
	public int flags;
	/**
	 * Created on the first thumbnail request from the application context, then shared by every
	 * instance.
	 */
	private static ThumbnailLoader thumbnailLoader = null;

	/**
	 * 音楽再生画像読み込み
	 * 
	 * @param context
	 * @return Bitmap
	 */
	private Bitmap loadThumbnail(final Context context, final int size) {
		// 読み込みが無効な場合はnull
		if (ThumbnailLoader.mode != 0 && trackId != -1
				&& (flags & 2) == 0) {
			if (thumbnailLoader == null) {
				thumbnailLoader = new ThumbnailLoader(
						context.getApplicationContext());
			}
			// The loader receives the whole track, so it can use any of the fields readFromCursor
			// filled.
			final Bitmap b = thumbnailLoader.load(this, size);
			// アルバムアートが読み込まれない場合のフラグ
			if (b == null)
				flags |= 2;
			return b;
		}
		// Reached when ThumbnailLoader.mode is 0, when trackId is the -1 no-track value, or when
		// bit 2 is already set.
		return null;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param trackId
	 */
	public MediaTrack(final long trackId) {
		// All other fields keep their defaults until readFromCursor runs, so path stays null and
		// isValid returns false.
		this.trackId = trackId;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param trackId
	 * @param flags
	 */
	public MediaTrack(final long trackId, final int flags) {
		this.trackId = trackId;
		this.flags = flags;
	}

	/**
	 * アルバムのIDを取得
	 * 
	 * @param track
	 * @return albumId
	 */
	public static long getAlbumId(final MediaTrack track) {
		// These static getters return 0 for a null track instead of throwing.
		return track != null ? track.albumId : 0;
	}

	/**
	 * 歌手のIDを取得
	 * 
	 * @param track
	 * @return artistId
	 */
	public static long getArtistId(final MediaTrack track) {
		return track != null ? track.artistId : 0;
	}

	/**
	 * オーディオ IDを取得
	 * 
	 * @param track
	 * @return trackId
	 */
	public static long getTrackId(final MediaTrack track) {
		return track != null ? track.trackId : 0;
	}

	/**
	 * アルバム ID、同じアルバムなら収録曲番号で比較
	 */
	@Override
	public int compareTo(MediaTrack that) {
		// Tracks on the same album compare by track number: track 3 against track 5 gives -2.
		// Tracks on different albums return 1 or -1 by album ID.
		return this.albumId == that.albumId ? this.trackNumber
				- that.trackNumber : this.albumId > that.albumId ? 1 : -1;
	}

	/**
	 * ラージサイズの音楽アルバムアートを読み込み
	 * 
	 * @param context
	 * @return Bitmap
	 */
	public Bitmap getThumbnail(final Context context) {
		// 600 and 88 are the two sizes passed to the loader. Both share the failure bit.
		return loadThumbnail(context, 600);
	}

	/**
	 * カーソルから音楽の情報を読み込み
	 * 
	 * @param c
	 */
	public void readFromCursor(final Cursor c) {
		// Index 0 is _ID in SONG_PROJECTION and AUDIO_ID in AUDIO_PROJECTION, so either query
		// fills trackId.
		trackId = c.getLong(0);
		path = c.getString(1);
		title = c.getString(2);
		albumName = c.getString(3);
		artistName = c.getString(4);
		albumId = c.getLong(5);
		artistId = c.getLong(6);
		duration = c.getLong(7);
		trackNumber = c.getInt(8);
	}

	/**
	 * オーディオ再生のIDとパスの存在をチェック
	 * 
	 * @return boolean
	 */
	public boolean isValid() {
		// -1 is the no-track value that loadThumbnail also checks.
		return trackId != -1 && path != null;
	}

	/**
	 * スモールサイズでのアルバムアートをサムネとして読み込み
	 * 
	 * @param context
	 * @return Bitmap
	 */
	public Bitmap getSmallThumbnail(final Context context) {
		return loadThumbnail(context, 88);
	}

	/**
	 * 音楽のフラグを判別
	 * 
	 * @return flag
	 */
	public boolean isMarked() {
		// Bit 1 is the mark and is independent of bit 2, the art-failure bit.
		return (flags & 1) != 0;
	}

	/**
	 * 再生の情報の文字列変換
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		return String.format("%d %d %s", trackId, albumId, path);
	}

}
