/*
 * Two parallel tables indexed by resource number: resourceSizes gives each resource's length in
 * bytes and resourcePaths its file name, so index 45 is "/color.bin" with 225 bytes. Both arrays
 * must keep the same length and order, since callers look both up by the same index.
 */
package unnamed;

public interface ResourceTable {

	/**
	 * Loaders size buffers from these lengths, and SpriteRenderer reads exactly resourceSizes[45]
	 * bytes of palette. The sizes agree with the layouts the readers expect: entry 55,
	 * "/image.bin", is 612 bytes, which is 68 records of nine bytes.
	 */
	static public final int[] resourceSizes = { 518, 6077, 20839, 34208, 25128, 14247, 31450, 541, 23936, 179, 3221,
			64803, 22595, 57451, 45707, 48665, 8886, 9846, 8948, 47414, 61345, 43012, 46677, 5654, 43797, 9943, 9346,
			8602, 533047, 1302, 1198, 972, 1550, 1582, 1066, 1272, 1594, 1154, 1110, 724, 1374, 1154, 1110, 730, 1374,
			225, 1994, 282, 4033, 4186, 1063, 152140, 2878, 1525, 8511, 612, 5144, 114, 25415, 699, 37514, 5124, 2087,
			6536, 4674, 4298, 4783, 4113, 5115, 7469, 4454, 2236, 2764, 4534, 13324, 16269, 14182, 7637, 5173, 12563,
			12088, 2470, 3315, 313693, 1488, 956, 1172, 1666, 514, 469, 25341, 157, 7662, 6223, 7319, 12249, 7937, 547,
			389, 159, 172, 66650, 66394, 66650, 66650, 66650, 66394, 66650, 66650, 66650, 66650, 321, 137, 424, 168,
			398, 132, 960, 3887, 1584, 4087, 1494, 4004, 1602, 2906, 1806, 2906, 1398, 6334, 3564, 8044, 959, 8044,
			8044, 15396, 21601, 1043, 6044, 16261, 13814, 294, 176 };

	/**
	 * Indices here are the ids used elsewhere: openStream(1), openStream(45) and openStream(55)
	 * name "/animdata.bin", "/color.bin" and "/image.bin", and ImageIdTable's 54, 46, 52, 73, 82
	 * and 99 name the six cached PNG images. Inserting or removing an entry shifts every later
	 * index, so those literal ids and the matching size entry must move together.
	 */
	static public final String[] resourcePaths = { "/anim3d.bin", "/animdata.bin", "/animrig_camera.m3g",
			"/animrig_car.m3g", "/background0.png", "/background1.png", "/background2.png", "/background_bars.png",
			"/background_map.png", "/box_01.png", "/cars.bin", "/cars.png", "/cars2.png", "/car_alfaromeo_4c.m3g",
			"/car_audi_r8.m3g", "/car_bmw_m3gts.m3g", "/car_cop_standard.m3g", "/car_cop_undercover.m3g",
			"/car_hatch.m3g", "/car_koenigsegg_agera.m3g", "/car_lamborghini_aventador.m3g", "/car_lexus_lfa.m3g",
			"/car_mclaren_mp4_12c.m3g", "/car_pickup.m3g", "/car_porsche_911.m3g", "/car_suv.m3g", "/car_taxi.m3g",
			"/car_van.m3g", "/city.m3g", "/city_01.bin", "/city_02.bin", "/city_03.bin", "/city_04.bin",
			"/city_05.bin", "/city_06.bin", "/city_07.bin", "/city_08.bin", "/city_13.bin", "/city_14.bin",
			"/city_15.bin", "/city_16.bin", "/city_17.bin", "/city_18.bin", "/city_19.bin", "/city_20.bin",
			"/color.bin", "/cups.png", "/cup_ing.png", "/ea_logo.png", "/events.bin", "/flow.bin", "/fx.m3g",
			"/glow.png", "/gold_lock.png", "/hud.png", "/image.bin", "/Irmonkey.png", "/keyframes.bin",
			"/layouts2.bin", "/layout_hud.png", "/loading.png", "/logo_alfa.png", "/logo_audi.png",
			"/logo_audi_2.png", "/logo_bmw.png", "/logo_koenigsegg.png", "/logo_lamborghini.png", "/logo_lexus.png",
			"/logo_mclaren.png", "/logo_mercedes.png", "/logo_porsche.png", "/mainmenu.png",
			"/mainmenu_heighlighted.png", "/mapscreen.png", "/master_layout.png", "/menu_ui.png", "/menu_ui1.png",
			"/menu_ui2.png", "/menu_ui3.png", "/menu_ui4.png", "/menu_ui5.png", "/menu_ui6.png", "/mod.png",
			"/mountain.m3g", "/mountain_01.bin", "/mountain_02.bin", "/mountain_03.bin", "/mountain_04.bin",
			"/nitro_off_touch.png", "/objects.bin", "/objects.m3g", "/pause_icon.png", "/picture_01.png",
			"/picture_02.png", "/picture_03.png", "/raceiconlock.png", "/skydomes.m3g", "/speedbrake.png",
			"/splines.bin", "/statbar.png", "/target.png", "/texture_civilian_and_cop_mastertexture.m3g",
			"/texture_multicartex_01.m3g", "/texture_multicartex_01_cop.m3g", "/texture_multicartex_02.m3g",
			"/texture_multicartex_02_cop.m3g", "/texture_new_objects_texture.m3g", "/texture_skydome_01.m3g",
			"/texture_tracktex_city.m3g", "/texture_tracktex_mcclane.m3g", "/texture_tracktex_stpeterson.m3g",
			"/tracks.bin", "/tunershop.bin", "/0font_numbers.png", "/0font_numbers.rff", "/0font_numbers1.png",
			"/0font_numbers1.rff", "/0font_shift.rff", "/0font_shift_header.png", "/0font_shift_header.rff",
			"/0font_shift_large.png", "/0font_shift_large.rff", "/0font_shift_large_highlight.png",
			"/0font_shift_large_highlight.rff", "/0font_shift_small2.png", "/0font_shift_small2.rff",
			"/0font_shift_small3.png", "/0font_shift_small3.rff", "/accept.wav", "/break.wav", "/bursting_tire.wav",
			"/cancel.wav", "/impact.wav", "/nitro.wav", "/qemists.mid", "/rootbeer.mid", "/scroll.wav",
			"/tires_squeal.wav", "/track4.mid", "/two_fingers.mid", "/hdr", "/moregames" };
}
