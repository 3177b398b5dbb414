<?xml version="1.0" encoding="UTF-8"?>
<simplebook>
  <update_version>1</update_version>
  <galrilio_product_list>
    <cover_range id="4x6^S" type="soft" range="16" width="1600" height="800"><range_info range="16" width="1600" height="800"/></cover_range>
    <cover_crop><cover_crop_info id="4x6^S" left="0" right="0" top="0" bottom="0"/></cover_crop>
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
  </galrilio_product_list>
</simplebook>
