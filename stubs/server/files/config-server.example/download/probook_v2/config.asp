<?xml version="1.0" encoding="UTF-8"?>
<probook>
  <update_version>1</update_version>
  <probook_product_list>
    <cover_quality><quality_info name="standard" quality_option="1"/></cover_quality>
    <cover_range id="14x11^L" type="leather" range="30" min_page="30" max_page="34" name="14x11 inch" mm="35cm x 28cm" sort="1" edit_width="1600" edit_height="800"/>
    <cover_range id="12x12^L" type="leather" range="30" min_page="30" max_page="34" name="12x12 inch" mm="30cm x 30cm" sort="2" edit_width="1600" edit_height="800"/>
    <cover_crop><cover_crop_info id="14x11^L" left="0" right="0" top="0" bottom="0"/></cover_crop>
    <leather_cover>
      <version>1</version>
      <cover_info name="black" code="blk" default_tooling="none" tooling="none" quality_option="1" compose="black" btn_on="https://app.photobook.example/download/galrilio_v2/preview/leather_on.jpg" btn_off="https://app.photobook.example/download/galrilio_v2/preview/leather_off.jpg" color_option="1" thumb="1">
        <size_info size="14x11" type="L" thumb="https://app.photobook.example/download/galrilio_v2/preview/leather_on.jpg" xml="leather_cover_14x11_1.jpg" xml_thumb="leather_cover_14x11_1_thumb.jpg"/>
        <size_info size="12x12" type="L" thumb="https://app.photobook.example/download/galrilio_v2/preview/leather_on.jpg" xml="leather_cover_12x12_1.jpg" xml_thumb="leather_cover_12x12_1_thumb.jpg"/>
      </cover_info>
      <cover_info name="brown" code="brn" default_tooling="none" tooling="none" quality_option="1" compose="brown" btn_on="https://app.photobook.example/download/galrilio_v2/preview/leather_on.jpg" btn_off="https://app.photobook.example/download/galrilio_v2/preview/leather_off.jpg" color_option="2" thumb="2">
        <size_info size="14x11" type="L" thumb="https://app.photobook.example/download/galrilio_v2/preview/leather_on.jpg" xml="leather_cover_14x11_2.jpg" xml_thumb="leather_cover_14x11_2_thumb.jpg"/>
        <size_info size="12x12" type="L" thumb="https://app.photobook.example/download/galrilio_v2/preview/leather_on.jpg" xml="leather_cover_12x12_2.jpg" xml_thumb="leather_cover_12x12_2_thumb.jpg"/>
      </cover_info>
    </leather_cover>
    <default_info leather_cover="1" copperplate="1" copperplate_position="1" tooling="none"/>
    <copperplate><copper_info name="gold" btn_on="https://app.photobook.example/download/galrilio_v2/preview/leather_on.jpg" btn_off="https://app.photobook.example/download/galrilio_v2/preview/leather_off.jpg" copper_option="1" width="100" height="40" img="https://app.photobook.example/download/galrilio_v2/preview/leather_on.jpg"/></copperplate>
    <copperplate_position><position_info name="center" position_option="1"/></copperplate_position>
    <tooling><tooling_info name="none" tooling_option="0"/></tooling>
    <product>
      <book_type>probook</book_type><book_form>landscape</book_form><book_size>14x11</book_size><version>1</version><size>1</size>
      <name>Pro Basic</name><book_content>probasic</book_content><category_code>1</category_code><need_img>30</need_img>
      <delegate_img hard_cover_img="https://app.photobook.example/download/galrilio_v2/preview/cover_8x8.jpg" soft_cover_img="https://app.photobook.example/download/galrilio_v2/preview/cover_8x8.jpg" leather_cover_img="https://app.photobook.example/download/galrilio_v2/preview/leather_on.jpg"/>
      <item type="cover" size="14x11^L" sort="0" background_xml="app_leather_cover_14x11_center001.xml" layout_xml="cover_layout_8x8.xml" deco_xml="" thumb="cover_8x8.jpg"/>
      <item type="prolog" size="14x11" sort="0" background_xml="page_8x8.xml" layout_xml="" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="epilog" size="14x11" sort="0" background_xml="page_8x8.xml" layout_xml="" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="14x11" sort="1" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="14x11" sort="2" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="14x11" sort="3" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="14x11" sort="4" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="14x11" sort="5" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="14x11" sort="6" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="14x11" sort="7" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="14x11" sort="8" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="14x11" sort="9" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="14x11" sort="10" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="14x11" sort="11" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="14x11" sort="12" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="14x11" sort="13" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="14x11" sort="14" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="14x11" sort="15" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
    </product>
    <product>
      <book_type>probook</book_type><book_form>square</book_form><book_size>12x12</book_size><version>1</version><size>1</size>
      <name>Pro Basic</name><book_content>probasic</book_content><category_code>1</category_code><need_img>30</need_img>
      <delegate_img hard_cover_img="https://app.photobook.example/download/galrilio_v2/preview/cover_8x8.jpg" soft_cover_img="https://app.photobook.example/download/galrilio_v2/preview/cover_8x8.jpg" leather_cover_img="https://app.photobook.example/download/galrilio_v2/preview/leather_on.jpg"/>
      <item type="cover" size="12x12^L" sort="0" background_xml="app_leather_cover_12x12_center001.xml" layout_xml="cover_layout_8x8.xml" deco_xml="" thumb="cover_8x8.jpg"/>
      <item type="prolog" size="12x12" sort="0" background_xml="page_8x8.xml" layout_xml="" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="epilog" size="12x12" sort="0" background_xml="page_8x8.xml" layout_xml="" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="12x12" sort="1" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="12x12" sort="2" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="12x12" sort="3" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="12x12" sort="4" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="12x12" sort="5" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="12x12" sort="6" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="12x12" sort="7" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="12x12" sort="8" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="12x12" sort="9" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="12x12" sort="10" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="12x12" sort="11" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="12x12" sort="12" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="12x12" sort="13" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="12x12" sort="14" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
      <item type="page" size="12x12" sort="15" background_xml="page_8x8.xml" layout_xml="page_layout_8x8.xml" deco_xml="" thumb="page_8x8.jpg"/>
    </product>
  </probook_product_list>
</probook>
