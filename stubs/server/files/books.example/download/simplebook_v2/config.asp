<?xml version="1.0" encoding="UTF-8"?>
<simplebook>
  <update_version>1</update_version>
  <galrilio_product_list>
    <cover_range id="4x6^S" type="soft" range="16" width="1600" height="800"><range_info range="16" width="1600" height="800"/></cover_range>
    <cover_range id="5x7^S" type="soft" range="16" width="1143" height="800"><range_info range="16" width="1143" height="800"/></cover_range>
    <cover_range id="B5^S" type="soft" range="16" width="1133" height="800"><range_info range="16" width="1133" height="800"/></cover_range>
    <cover_range id="A4^S" type="soft" range="16" width="1131" height="800"><range_info range="16" width="1131" height="800"/></cover_range>
    <cover_crop><cover_crop_info id="4x6^S" left="0" right="0" top="0" bottom="0"/><cover_crop_info id="5x7^S" left="0" right="0" top="0" bottom="0"/><cover_crop_info id="B5^S" left="0" right="0" top="0" bottom="0"/><cover_crop_info id="A4^S" left="0" right="0" top="0" bottom="0"/></cover_crop>
    <product>
      <book_type>simplebook</book_type><book_form>portrait</book_form><book_size>4x6</book_size><version>1</version><size>1</size>
      <name>Simple</name><book_content>simple</book_content><category_code>1</category_code><need_img>16</need_img>
      <delegate_img hard_cover_img="https://app100.photobook.example/download/simplebook_v2/preview/cover_4x6.jpg" soft_cover_img="https://app100.photobook.example/download/simplebook_v2/preview/cover_4x6.jpg"/>
      <item type="cover" size="4x6^S" sort="0" background_xml="cover_4x6.xml" layout_xml="cover_layout_4x6.xml" deco_xml="" thumb="cover_4x6.jpg"/>
      <item type="page" size="4x6" sort="1" background_xml="page_4x6.xml" layout_xml="page_layout_4x6.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="4x6" sort="2" background_xml="page_4x6.xml" layout_xml="page_layout_4x6.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="4x6" sort="3" background_xml="page_4x6.xml" layout_xml="page_layout_4x6.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="4x6" sort="4" background_xml="page_4x6.xml" layout_xml="page_layout_4x6.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="4x6" sort="5" background_xml="page_4x6.xml" layout_xml="page_layout_4x6.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="4x6" sort="6" background_xml="page_4x6.xml" layout_xml="page_layout_4x6.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="4x6" sort="7" background_xml="page_4x6.xml" layout_xml="page_layout_4x6.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="4x6" sort="8" background_xml="page_4x6.xml" layout_xml="page_layout_4x6.xml" deco_xml="" thumb="page_4x6.jpg"/>
    </product>
    <product>
      <book_type>simplebook</book_type><book_form>portrait</book_form><book_size>5x7</book_size><version>1</version><size>1</size>
      <name>Simple</name><book_content>simple</book_content><category_code>1</category_code><need_img>16</need_img>
      <delegate_img hard_cover_img="https://app100.photobook.example/download/simplebook_v2/preview/cover_4x6.jpg" soft_cover_img="https://app100.photobook.example/download/simplebook_v2/preview/cover_4x6.jpg"/>
      <item type="cover" size="5x7^S" sort="0" background_xml="cover_5x7.xml" layout_xml="cover_layout_5x7.xml" deco_xml="" thumb="cover_4x6.jpg"/>
      <item type="page" size="5x7" sort="1" background_xml="page_5x7.xml" layout_xml="page_layout_5x7.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="5x7" sort="2" background_xml="page_5x7.xml" layout_xml="page_layout_5x7.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="5x7" sort="3" background_xml="page_5x7.xml" layout_xml="page_layout_5x7.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="5x7" sort="4" background_xml="page_5x7.xml" layout_xml="page_layout_5x7.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="5x7" sort="5" background_xml="page_5x7.xml" layout_xml="page_layout_5x7.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="5x7" sort="6" background_xml="page_5x7.xml" layout_xml="page_layout_5x7.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="5x7" sort="7" background_xml="page_5x7.xml" layout_xml="page_layout_5x7.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="5x7" sort="8" background_xml="page_5x7.xml" layout_xml="page_layout_5x7.xml" deco_xml="" thumb="page_4x6.jpg"/>
    </product>
    <product>
      <book_type>simplebook</book_type><book_form>portrait</book_form><book_size>B5</book_size><version>1</version><size>1</size>
      <name>Simple</name><book_content>simple</book_content><category_code>1</category_code><need_img>16</need_img>
      <delegate_img hard_cover_img="https://app100.photobook.example/download/simplebook_v2/preview/cover_4x6.jpg" soft_cover_img="https://app100.photobook.example/download/simplebook_v2/preview/cover_4x6.jpg"/>
      <item type="cover" size="B5^S" sort="0" background_xml="cover_B5.xml" layout_xml="cover_layout_B5.xml" deco_xml="" thumb="cover_4x6.jpg"/>
      <item type="page" size="B5" sort="1" background_xml="page_B5.xml" layout_xml="page_layout_B5.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="B5" sort="2" background_xml="page_B5.xml" layout_xml="page_layout_B5.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="B5" sort="3" background_xml="page_B5.xml" layout_xml="page_layout_B5.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="B5" sort="4" background_xml="page_B5.xml" layout_xml="page_layout_B5.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="B5" sort="5" background_xml="page_B5.xml" layout_xml="page_layout_B5.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="B5" sort="6" background_xml="page_B5.xml" layout_xml="page_layout_B5.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="B5" sort="7" background_xml="page_B5.xml" layout_xml="page_layout_B5.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="B5" sort="8" background_xml="page_B5.xml" layout_xml="page_layout_B5.xml" deco_xml="" thumb="page_4x6.jpg"/>
    </product>
    <product>
      <book_type>simplebook</book_type><book_form>portrait</book_form><book_size>A4</book_size><version>1</version><size>1</size>
      <name>Simple</name><book_content>simple</book_content><category_code>1</category_code><need_img>16</need_img>
      <delegate_img hard_cover_img="https://app100.photobook.example/download/simplebook_v2/preview/cover_4x6.jpg" soft_cover_img="https://app100.photobook.example/download/simplebook_v2/preview/cover_4x6.jpg"/>
      <item type="cover" size="A4^S" sort="0" background_xml="cover_A4.xml" layout_xml="cover_layout_A4.xml" deco_xml="" thumb="cover_4x6.jpg"/>
      <item type="page" size="A4" sort="1" background_xml="page_A4.xml" layout_xml="page_layout_A4.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="A4" sort="2" background_xml="page_A4.xml" layout_xml="page_layout_A4.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="A4" sort="3" background_xml="page_A4.xml" layout_xml="page_layout_A4.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="A4" sort="4" background_xml="page_A4.xml" layout_xml="page_layout_A4.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="A4" sort="5" background_xml="page_A4.xml" layout_xml="page_layout_A4.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="A4" sort="6" background_xml="page_A4.xml" layout_xml="page_layout_A4.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="A4" sort="7" background_xml="page_A4.xml" layout_xml="page_layout_A4.xml" deco_xml="" thumb="page_4x6.jpg"/>
      <item type="page" size="A4" sort="8" background_xml="page_A4.xml" layout_xml="page_layout_A4.xml" deco_xml="" thumb="page_4x6.jpg"/>
    </product>
  </galrilio_product_list>
</simplebook>
