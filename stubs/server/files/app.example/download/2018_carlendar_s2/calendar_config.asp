<?xml version="1.0" encoding="UTF-8"?>
<calendar_config>
  <fenralix_product_list>
    <product>
      <version>1</version>
      <size>1</size>
      <name>Simple</name>
      <book_content>simple</book_content>
      <book_size>8x6,11x8D,11x8W,15x10,8x6_wood,4x5</book_size>
      <category_code>basic</category_code>
      <need_img>13</need_img>
      <delegate_img>
        <img book_size="8x6" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="11x8D" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="11x8W" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="15x10" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="8x6_wood" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="4x5" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
      </delegate_img>
      <item type="cover" caltype="cover" background_xml="simple_cover.xml" layout_xml="simple_cover_layout.xml" grid_xml="" thumb="simple_cover_thumb.jpg"/>
      <item type="page" caltype="01A" background_xml="simple_month.xml" layout_xml="simple_month_A.xml" grid_xml="" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="01B" background_xml="simple_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="02A" background_xml="simple_month.xml" layout_xml="simple_month_A.xml" grid_xml="" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="02B" background_xml="simple_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="03A" background_xml="simple_month.xml" layout_xml="simple_month_A.xml" grid_xml="" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="03B" background_xml="simple_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="04A" background_xml="simple_month.xml" layout_xml="simple_month_A.xml" grid_xml="" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="04B" background_xml="simple_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="05A" background_xml="simple_month.xml" layout_xml="simple_month_A.xml" grid_xml="" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="05B" background_xml="simple_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="06A" background_xml="simple_month.xml" layout_xml="simple_month_A.xml" grid_xml="" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="06B" background_xml="simple_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="07A" background_xml="simple_month.xml" layout_xml="simple_month_A.xml" grid_xml="" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="07B" background_xml="simple_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="08A" background_xml="simple_month.xml" layout_xml="simple_month_A.xml" grid_xml="" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="08B" background_xml="simple_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="09A" background_xml="simple_month.xml" layout_xml="simple_month_A.xml" grid_xml="" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="09B" background_xml="simple_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="10A" background_xml="simple_month.xml" layout_xml="simple_month_A.xml" grid_xml="" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="10B" background_xml="simple_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="11A" background_xml="simple_month.xml" layout_xml="simple_month_A.xml" grid_xml="" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="11B" background_xml="simple_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="12A" background_xml="simple_month.xml" layout_xml="simple_month_A.xml" grid_xml="" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="12B" background_xml="simple_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="epilog" caltype="epilog" background_xml="simple_epilog.xml" layout_xml="simple_epilog_layout.xml" grid_xml="simple_epilog_grid.xml" thumb="simple_epilog_thumb.jpg"/>
    </product>
    <product>
      <version>1</version>
      <size>1</size>
      <name>Plain</name>
      <book_content>plain</book_content>
      <book_size>8x6,11x8D,11x8W,15x10,8x6_wood,4x5</book_size>
      <category_code>basic</category_code>
      <need_img>13</need_img>
      <delegate_img>
        <img book_size="8x6" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="11x8D" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="11x8W" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="15x10" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="8x6_wood" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="4x5" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
      </delegate_img>
      <item type="cover" caltype="cover" background_xml="simple_cover.xml" layout_xml="simple_cover_layout.xml" grid_xml="" thumb="simple_cover_thumb.jpg"/>
      <item type="page" caltype="01A" background_xml="plain_month.xml" layout_xml="plain_month_A.xml" grid_xml="" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="01B" background_xml="plain_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="02A" background_xml="plain_month.xml" layout_xml="plain_month_A.xml" grid_xml="" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="02B" background_xml="plain_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="03A" background_xml="plain_month.xml" layout_xml="plain_month_A.xml" grid_xml="" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="03B" background_xml="plain_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="04A" background_xml="plain_month.xml" layout_xml="plain_month_A.xml" grid_xml="" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="04B" background_xml="plain_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="05A" background_xml="plain_month.xml" layout_xml="plain_month_A.xml" grid_xml="" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="05B" background_xml="plain_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="06A" background_xml="plain_month.xml" layout_xml="plain_month_A.xml" grid_xml="" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="06B" background_xml="plain_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="07A" background_xml="plain_month.xml" layout_xml="plain_month_A.xml" grid_xml="" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="07B" background_xml="plain_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="08A" background_xml="plain_month.xml" layout_xml="plain_month_A.xml" grid_xml="" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="08B" background_xml="plain_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="09A" background_xml="plain_month.xml" layout_xml="plain_month_A.xml" grid_xml="" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="09B" background_xml="plain_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="10A" background_xml="plain_month.xml" layout_xml="plain_month_A.xml" grid_xml="" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="10B" background_xml="plain_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="11A" background_xml="plain_month.xml" layout_xml="plain_month_A.xml" grid_xml="" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="11B" background_xml="plain_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="12A" background_xml="plain_month.xml" layout_xml="plain_month_A.xml" grid_xml="" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="12B" background_xml="plain_month.xml" layout_xml="simple_month_B.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="epilog" caltype="epilog" background_xml="simple_epilog.xml" layout_xml="simple_epilog_layout.xml" grid_xml="simple_epilog_grid.xml" thumb="simple_epilog_thumb.jpg"/>
    </product>
    <product>
      <version>1</version>
      <size>1</size>
      <name>Simple</name>
      <book_content>simple_single</book_content>
      <book_size>6x8,8x4,8x4_wood,11x16_wood,11x16,15x22,11x8S,20x28</book_size>
      <category_code>basic</category_code>
      <need_img>13</need_img>
      <delegate_img>
        <img book_size="6x8" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="8x4" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="8x4_wood" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="11x16_wood" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="11x16" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="15x22" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="11x8S" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="20x28" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
      </delegate_img>
      <item type="cover" caltype="cover" background_xml="simple_cover.xml" layout_xml="simple_cover_layout.xml" grid_xml="" thumb="simple_cover_thumb.jpg"/>
      <item type="page" caltype="01B" background_xml="simple_month.xml" layout_xml="simple_month_S.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="02B" background_xml="simple_month.xml" layout_xml="simple_month_S.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="03B" background_xml="simple_month.xml" layout_xml="simple_month_S.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="04B" background_xml="simple_month.xml" layout_xml="simple_month_S.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="05B" background_xml="simple_month.xml" layout_xml="simple_month_S.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="06B" background_xml="simple_month.xml" layout_xml="simple_month_S.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="07B" background_xml="simple_month.xml" layout_xml="simple_month_S.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="08B" background_xml="simple_month.xml" layout_xml="simple_month_S.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="09B" background_xml="simple_month.xml" layout_xml="simple_month_S.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="10B" background_xml="simple_month.xml" layout_xml="simple_month_S.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="11B" background_xml="simple_month.xml" layout_xml="simple_month_S.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="page" caltype="12B" background_xml="simple_month.xml" layout_xml="simple_month_S.xml" grid_xml="simple_grid.xml" thumb="simple_month_thumb.jpg"/>
      <item type="epilog" caltype="epilog" background_xml="simple_epilog.xml" layout_xml="simple_epilog_layout.xml" grid_xml="simple_epilog_grid.xml" thumb="simple_epilog_thumb.jpg"/>
    </product>
    <product>
      <version>1</version>
      <size>1</size>
      <name>Plain</name>
      <book_content>plain_single</book_content>
      <book_size>6x8,8x4,8x4_wood,11x16_wood,11x16,15x22,11x8S,20x28</book_size>
      <category_code>basic</category_code>
      <need_img>13</need_img>
      <delegate_img>
        <img book_size="6x8" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="8x4" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="8x4_wood" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="11x16_wood" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="11x16" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="15x22" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="11x8S" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
        <img book_size="20x28" url="https://app.example/download/2018_carlendar_s2/thumb/simple.jpg"/>
      </delegate_img>
      <item type="cover" caltype="cover" background_xml="simple_cover.xml" layout_xml="simple_cover_layout.xml" grid_xml="" thumb="simple_cover_thumb.jpg"/>
      <item type="page" caltype="01B" background_xml="plain_month.xml" layout_xml="plain_month_S.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="02B" background_xml="plain_month.xml" layout_xml="plain_month_S.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="03B" background_xml="plain_month.xml" layout_xml="plain_month_S.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="04B" background_xml="plain_month.xml" layout_xml="plain_month_S.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="05B" background_xml="plain_month.xml" layout_xml="plain_month_S.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="06B" background_xml="plain_month.xml" layout_xml="plain_month_S.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="07B" background_xml="plain_month.xml" layout_xml="plain_month_S.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="08B" background_xml="plain_month.xml" layout_xml="plain_month_S.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="09B" background_xml="plain_month.xml" layout_xml="plain_month_S.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="10B" background_xml="plain_month.xml" layout_xml="plain_month_S.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="11B" background_xml="plain_month.xml" layout_xml="plain_month_S.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="page" caltype="12B" background_xml="plain_month.xml" layout_xml="plain_month_S.xml" grid_xml="simple_grid.xml" thumb="plain_month_thumb.jpg"/>
      <item type="epilog" caltype="epilog" background_xml="simple_epilog.xml" layout_xml="simple_epilog_layout.xml" grid_xml="simple_epilog_grid.xml" thumb="simple_epilog_thumb.jpg"/>
    </product>
  </fenralix_product_list>
</calendar_config>
